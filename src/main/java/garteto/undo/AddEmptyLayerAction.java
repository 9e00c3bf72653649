/*
 * Records inserting a transparent layer at a chosen position in the layer stack, and replays that
 * insert on a project snapshot. The constructor or read captures the index and size. write
 * persists them as three ints in the same order that read consumes them. apply builds a fresh
 * empty texture of that size and inserts it as a visible, unlocked, normal-blend layer at full
 * opacity.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import garteto.texture.GlTexture;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Undo/redo action for additional layer creation
 */

public class AddEmptyLayerAction extends UndoAction
{
    /**
     * Position in the snapshot's layer list for the new layer. List add shifts the layer already
     * there, and every later one, up by one. A value outside 0..size makes add throw.
     */
    private int insertIndex;
    private int width;
    private int height;

    public AddEmptyLayerAction(int insertIndex, int width, int height)
    {
        this.insertIndex = insertIndex;
        this.width = width;
        this.height = height;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(insertIndex);
        dos.writeInt(width);
        dos.writeInt(height);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        GlTexture texture;
        /**
         * Additional layers is always added as empty
         */
        texture = GlTexture.createEmpty(width, height);
        TextureLayer layer = TextureLayer.createWithNewId(UUID.randomUUID(), texture, BlendMode.NORMAL, 100f, true, false);

        snapshot.getLayers().add(insertIndex, layer);

        // The new layer becomes active only when the inherited enabled flag is set. Otherwise the
        // stored active position is kept, so if it was at or above insertIndex it now refers to a
        // different layer.
        if (enabled)
        {
            snapshot.setActiveLayerPosition(insertIndex);
        }
    }

    /**
     * Reads the fields in write's order. Any I/O failure, such as a truncated stream, yields null
     * rather than an action holding partial values.
     */
    public static AddEmptyLayerAction read(DataInputStream dis)
    {
        int insertIndex = 0;
        int width = 0, height = 0;
        try
        {
            insertIndex = dis.readInt();
            width = dis.readInt();
            height = dis.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new AddEmptyLayerAction(insertIndex, width, height);
    }

    @Override
    public int getType()
    {
        return 2;
    }

    @Override
    public int getGroup()
    {
        return 1;
    }
}
