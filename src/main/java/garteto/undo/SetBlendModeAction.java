/*
 * Sets the blend mode of whichever layer is active when apply runs. The mode is stored as its enum
 * ordinal, so saved data depends on the constants keeping their order. read maps the int back
 * through values().
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetBlendModeAction extends UndoAction
{
    private final BlendMode blendMode;

    public SetBlendModeAction(BlendMode blendMode)
    {
        this.blendMode = blendMode;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(blendMode.ordinal());
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        snapshot.getLayers().get(snapshot.getActiveLayerPosition()).blendMode = blendMode;
    }

    public static SetBlendModeAction read(DataInputStream dis)
    {
        BlendMode blendMode = BlendMode.NORMAL;
        try
        {
            // An int outside values() throws ArrayIndexOutOfBoundsException, which the IOException
            // handler does not catch.
            blendMode = BlendMode.values()[dis.readInt()];
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new SetBlendModeAction(blendMode);
    }

    @Override
    public int getType()
    {
        return 10;
    }
}
