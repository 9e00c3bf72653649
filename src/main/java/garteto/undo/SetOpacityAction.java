/*
 * Sets the opacity of the layer that is active when apply runs. The value is written and read as
 * one float, and read returns null on failure.
 */
package garteto.undo;

import android.content.Context;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetOpacityAction extends UndoAction
{
    private final float opacity;

    public SetOpacityAction(float opacity)
    {
        this.opacity = opacity;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeFloat(opacity);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        // No range check is applied; the float is assigned as read.
        snapshot.getLayers().get(snapshot.getActiveLayerPosition()).opacity = opacity;
    }

    public static SetOpacityAction read(DataInputStream dis)
    {
        float opacity = 0f;
        try
        {
            opacity = dis.readFloat();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new SetOpacityAction(opacity);
    }

    @Override
    public int getType()
    {
        return 11;
    }

}
