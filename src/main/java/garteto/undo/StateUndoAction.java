/*
 * Action with type 13 that carries no data. Applying it always throws
 * UnsupportedOperationException, so it must never be replayed against a snapshot.
 */
package garteto.undo;

import android.content.Context;

import java.io.DataOutputStream;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

public class StateUndoAction extends UndoAction {

    @Override
    public void write(DataOutputStream dos) {}

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer) {
        throw new UnsupportedOperationException("UndoAction cannot be applied to State");
    }

    @Override
    public int getType() {
        return 13;
    }

}
