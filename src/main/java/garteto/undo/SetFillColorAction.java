/*
 * Fills the active layer's texture with one color. The color is an ARGB int, written and read as a
 * single int, and converted to FloatColor only when apply runs.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.engine.FloatColor;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetFillColorAction extends UndoAction
{
    private int color;

    public SetFillColorAction(int color)
    {
        this.color = color;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(color);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        // Targets whichever layer is active at replay time, so actions that change the active
        // position must come before this one in the same order as when it was recorded.
        GlTexture texture = snapshot.getLayers().get(snapshot.getActiveLayerPosition()).getTexture();
        TextureHelper.clearTo(texture, FloatColor.fromArgb(color));
    }

    public static SetFillColorAction read(DataInputStream dis)
    {
        int color = 0;
        try
        {
            color = dis.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new SetFillColorAction(color);
    }

    @Override
    public int getType()
    {
        return 6;
    }
}
