/*
 * Moves one layer from one position in the stack to another while keeping the same layer active.
 * write stores the two indices as ints, and read restores them in that order, returning null if
 * either int cannot be read.
 */
package garteto.undo;

import android.content.Context;

import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class MoveLayerAction extends UndoAction
{
    private int fromIndex;
    private int toIndex;

    public MoveLayerAction(int fromIndex, int toIndex)
    {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(fromIndex);
        dos.writeInt(toIndex);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        List<TextureLayer> layers = snapshot.getLayers();
        // The active layer is captured by reference before the move so its new position can be
        // found afterwards.
        TextureLayer activeLayer = layers.get(snapshot.getActiveLayerPosition());
        TextureLayer movedLayer = layers.remove(fromIndex);
        // toIndex applies to the list after removal. Example: for A,B,C,D with from 0 and to 2,
        // removing gives B,C,D and inserting gives B,C,A,D; if C was active, its position changes
        // from 2 to 1.
        layers.add(toIndex, movedLayer);
        snapshot.setActiveLayerPosition(layers.indexOf(activeLayer));
    }

    public static MoveLayerAction read(DataInputStream dis)
    {
        int newLayerOrder = 0;
        int newLayerOrderNext = 0;
        try
        {
            newLayerOrder = dis.readInt();
            newLayerOrderNext = dis.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new MoveLayerAction(newLayerOrder, newLayerOrderNext);
    }

    @Override
    public int getType()
    {
        return 7;
    }

}
