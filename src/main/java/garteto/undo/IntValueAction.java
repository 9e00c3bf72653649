/*
 * Holds one int that, when applied, becomes the snapshot's active layer position. It is stored as
 * a four-byte big-endian body under type 16 and group 1. Because it reports itself as not
 * reversible, an undo replayed by ActionLog walks past it, and a new one is inserted at the undo
 * pointer without discarding redoable entries.
 */
package garteto.undo;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

public class IntValueAction extends UndoAction {

    private int value;

    public IntValueAction(int value) {
        this.value = value;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public void apply(Context context, ProjectSnapshot state, CanvasRenderer renderer) {
        state.setActiveLayerPosition(value);
    }

    /**
     * If the read fails, null is returned and the record is skipped.
     */
    public static IntValueAction read(DataInputStream in, int version) {
        // The version argument is not consulted; every record body is a single int.
        int position = 0;

        try {
            position = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return new IntValueAction(position);
    }

    @Override
    public int getType() {
        return 16;
    }

    @Override
    public boolean isReversible() {
        return false;
    }

    @Override
    public int getGroup() {
        return 1;
    }
}
