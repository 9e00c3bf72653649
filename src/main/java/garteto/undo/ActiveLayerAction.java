/*
 * Records a single int and, when applied, stores it as the background's color field, switches the
 * background to a color fill and makes it visible. write stores the int as four bytes; read reads
 * it back and returns null if the stream fails.
 */
package garteto.undo;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.BackgroundLayer;
import garteto.snapshot.ProjectSnapshot;

public class ActiveLayerAction extends UndoAction
{

    private int activeLayerIndex;

    public ActiveLayerAction(int activeLayerIndex)
    {
        this.activeLayerIndex = activeLayerIndex;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(activeLayerIndex);
    }

    public static ActiveLayerAction read(DataInputStream dis)
    {
        int activeLayer = 0;

        try
        {
            activeLayer = dis.readInt();
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return new ActiveLayerAction(activeLayer);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer)
    {
        BackgroundLayer backgroundLayer;
        backgroundLayer = snapshot.getBackground();
        // Precondition: the snapshot has a background, since getBackground can return null.
        backgroundLayer.color = activeLayerIndex;
        backgroundLayer.isFilledWithColor = true;
        backgroundLayer.visible = true;
    }

    @Override
    public int getType()
    {
        return 20;
    }
}
