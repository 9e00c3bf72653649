/*
 * Records a layer index and a boolean flag, stored as an int then a boolean, and read returns null
 * on failure. apply treats index -1 as the background and assigns the flag to its visible field.
 * Any other index is clamped into the layer list's range, and the flag goes to that layer's
 * visible field.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.util.math.MathUtils;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetLayerLockAction extends UndoAction
{
    private final int layerIndex;
    private final boolean locked;

    public SetLayerLockAction(int layerIndex, boolean locked)
    {
        this.layerIndex = layerIndex;
        this.locked = locked;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(layerIndex);
        dos.writeBoolean(locked);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        if (layerIndex == -1)
        {
            snapshot.getBackground().visible = locked;
        }
        else
        {
            // Example: with 3 layers, index 7 clamps to 2 and -5 to 0. With no layers there is no
            // valid index, so get throws whatever clamp returns.
            int index = MathUtils.clamp(layerIndex, 0, snapshot.getLayers().size() - 1);
            snapshot.getLayers().get(index).visible = locked;
        }
    }

    public static SetLayerLockAction read(DataInputStream dis)
    {
        int layerId = 0;
        boolean locked = false;
        try
        {
            layerId = dis.readInt();
            locked = dis.readBoolean();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new SetLayerLockAction(layerId, locked);
    }

    @Override
    public int getType()
    {
        return 17;
    }
}
