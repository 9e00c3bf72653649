/*
 * Holds a background tile name. When applied, it switches the snapshot's background from color
 * fill to that tile and makes it visible.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.util.FileUtils;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.BackgroundLayer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextEditAction extends UndoAction
{

    private String text;

    public TextEditAction(String text)
    {
        this.text = text;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeUTF(text);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer)
    {
        // Precondition: the snapshot has a background, since getBackground can return null.
        snapshot.getBackground().tileName = text;
        snapshot.getBackground().isFilledWithColor = false;
        snapshot.getBackground().visible = true;
    }

    public static TextEditAction read(DataInputStream dis, int version)
    {
        String name = null;
        try
        {
            // Version 0 streams store an index into TILE_NAMES; later versions store the name
            // itself.
            name = version < 1 ? BackgroundLayer.TILE_NAMES.get(dis.readInt()) : dis.readUTF();
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return new TextEditAction(name);
    }

    /**
     * Normalizes the stored text through FileUtils.backgroundTextureName and keeps the result, so
     * later write calls save the mapped name. A null mapping leaves the text unchanged.
     */
    public String getText()
    {
        String text = FileUtils.backgroundTextureName(this.text);
        this.text = text == null ? this.text : text;
        return this.text;
    }

    @Override
    public int getType()
    {
        return 21;
    }

    @Override
    public int getGroup()
    {
        return 1;
    }
}
