/*
 * Starts a project with a white background and one transparent drawing layer of the given size,
 * then makes position 0 active. write and read move width and height as two ints, and read returns
 * null on failure. getSize builds a fresh Size from the stored values.
 */
package garteto.undo;

import android.content.Context;
import android.graphics.Color;

import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.Size;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.BackgroundLayer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NewLayerAction extends UndoAction
{
    private final int width;
    private final int height;

    public NewLayerAction(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(width);
        dos.writeInt(height);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        BackgroundLayer background = new BackgroundLayer(width, height, Color.WHITE);
        // The drawing layer is created blank with a transparent fill color, unlike the white
        // background.
        TextureLayer drawingLayer = TextureLayer.createBlank(width, height, FloatColor.TRANSPARENT);
        snapshot.setBackground(background);
        snapshot.getLayers().add(drawingLayer);
        // Position 0 is the added drawing layer only when the list was empty beforehand; otherwise
        // it is whatever layer is first.
        snapshot.setActiveLayerPosition(0);
    }

    public static NewLayerAction read(DataInputStream dis)
    {
        NewLayerAction action = null;
        try
        {
            final int width = dis.readInt();
            final int height = dis.readInt();
            action = new NewLayerAction(width, height);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return action;
    }


    public Size getSize()
    {
        return new Size(width, height);
    }


    @Override
    public int getType()
    {
        return 18;
    }

}
