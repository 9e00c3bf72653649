/*
 * Action with type 28 that writes no data and leaves the snapshot untouched when applied.
 */
package garteto.undo;

import android.content.Context;

import java.io.DataOutputStream;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

public class NoOpAction extends UndoAction
{
    @Override
    public int getType()
    {
        return 28;
    }

    @Override
    public void write(DataOutputStream dos)
    {

    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer)
    {
    }

    /**
     * Holds no state, so every instance behaves the same.
     */
    public static NoOpAction create()
    {
        return new NoOpAction();
    }
}
