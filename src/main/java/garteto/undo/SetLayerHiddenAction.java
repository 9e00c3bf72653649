/*
 * Records a layer index and a boolean, written and read as an int followed by a boolean; read
 * returns null on failure. apply assigns the boolean to a field of the layer at that index without
 * a range check, so an out-of-range index throws IndexOutOfBoundsException. isReversible reports
 * false for this action.
 */
package garteto.undo;

import android.content.Context;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetLayerHiddenAction extends UndoAction
{
    private final int layerIndex;
    private final boolean hidden;

    public SetLayerHiddenAction(int layerIndex, boolean hidden)
    {
        this.layerIndex = layerIndex;
        this.hidden = hidden;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(layerIndex);
        dos.writeBoolean(hidden);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        snapshot.getLayers().get(layerIndex).locked = hidden;
    }

    public static SetLayerHiddenAction read(DataInputStream dis)
    {
        int layerId = 0;
        boolean isHidden = false;
        try
        {
            layerId = dis.readInt();
            isHidden = dis.readBoolean();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new SetLayerHiddenAction(layerId, isHidden);
    }

    @Override
    public int getType()
    {
        return 25;
    }

    @Override
    public boolean isReversible()
    {
        return false;
    }
}
