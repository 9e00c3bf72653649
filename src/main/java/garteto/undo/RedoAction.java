/*
 * Marker record of type 12 with an empty body. ActionLog reacts to it by moving its redo pointer
 * and does not add it to the loaded list.
 */
package garteto.undo;

import android.content.Context;

import java.io.DataOutputStream;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

public class RedoAction extends UndoAction {

    public RedoAction() {
    }

    @Override
    public void write(final DataOutputStream out) {
    }

    @Override
    public void apply(Context context, ProjectSnapshot state, CanvasRenderer renderer) {
        // Applying always throws; the marker only has meaning in the log's pointer logic.
        throw new UnsupportedOperationException("RedoAction cannot be applied to State");
    }

    @Override
    public int getType() {
        return 12;
    }
}
