/*
 * Removes the layer at a stored index, disposes it, and moves the active position down when the
 * removal was at or below it. An out-of-range index leaves the snapshot unchanged. write and read
 * store the index as one int, and read returns null on failure.
 */
package garteto.undo;

import android.content.Context;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RemoveLayerAction extends UndoAction
{
    private final int index;

    public RemoveLayerAction(int index)
    {
        this.index = index;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(index);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        // The bounds check turns a stale or invalid index into a no-op rather than an exception.
        if (index >= 0 && index < snapshot.getLayers().size())
        {
            int activePosition = snapshot.getActiveLayerPosition();
            TextureLayer layer = snapshot.getLayers().remove(index);
            layer.dispose();
            if (index <= snapshot.getActiveLayerPosition())
            {
                // Example: removing index 1 while position 3 is active sets it to 2. Removing
                // index 0 while position 0 is active gives max(-1, 0) = 0.
                snapshot.setActiveLayerPosition(Math.max(activePosition - 1, 0));
            }
        }
    }

    public static RemoveLayerAction read(DataInputStream dis)
    {
        int index = 0;
        try
        {
            index = dis.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new RemoveLayerAction(index);
    }

    @Override
    public int getType()
    {
        return 8;
    }
}
