/*
 * Records starting a project from an image file: the canvas size and the file path. apply installs
 * a white background of that size and loads the file into a new texture. It appends that texture
 * as a visible, unlocked, normal-blend layer at full opacity and marks position 0 active. write
 * and read handle width, height and path as two ints and a modified UTF-8 string, in that order.
 */
package garteto.undo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.BitmapUtils;
import garteto.texture.GlTexture;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.BackgroundLayer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import com.renlenex.draw.util.Size;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ImportImageAction extends UndoAction
{
    private final int width;
    private final int height;
    private String path;

    public ImportImageAction(int width, int height, String path)
    {
        this.width = width;
        this.height = height;
        this.path = path;
    }

    /**
     * Builds a fresh Size from the stored dimensions on each call.
     */
    public Size getSize()
    {
        return new Size(width, height);
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(width);
        dos.writeInt(height);
        // writeUTF throws UTFDataFormatException when the encoded path exceeds 65535 bytes.
        dos.writeUTF(path);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        BackgroundLayer background = new BackgroundLayer(width, height, Color.WHITE);

        Uri uri = Uri.fromFile(new File(path));
        Bitmap bitmap = BitmapUtils.loadBitmapFromUri(context, uri);
        GlTexture texture = GlTexture.fromBitmap(bitmap);

        TextureLayer drawingLayer = TextureLayer.createWithNewId(UUID.randomUUID(), texture,
                BlendMode.NORMAL, 100f, true, false);
        snapshot.setBackground(background);
        snapshot.getLayers().add(drawingLayer);
        // Position 0 is the appended layer only when the layer list was empty beforehand;
        // otherwise it is whatever layer is first.
        snapshot.setActiveLayerPosition(0);
    }

    public static ImportImageAction read(DataInputStream dis)
    {
        ImportImageAction action = null;
        try
        {
            final int width = dis.readInt();
            final int height = dis.readInt();
            final String path = dis.readUTF();
            action = new ImportImageAction(width, height, path);
        }
        catch (IOException e)
        {
            // A failed read is logged and null is returned instead of a partial action.
            e.printStackTrace();
        }

        return action;
    }


    @Override
    public int getType()
    {
        return 29;
    }
}
