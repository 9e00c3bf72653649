/*
 * Base for undo actions. Each subclass gives a numeric type, writes its own data to a stream, and
 * applies itself to a snapshot with a renderer. Unless overridden, an action reports itself
 * reversible, in group 0 and counting as one item.
 */
package garteto.undo;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

public abstract class UndoAction {

    protected int position;
    protected boolean enabled = true;

    public abstract int getType();

    public abstract void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer);

    public abstract void write(DataOutputStream dos) throws IOException;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isReversible()
    {
        return true;
    }

    public int getGroup() {
        return 0;
    }

    public int getItemCount() {
        return 1;
    }
}
