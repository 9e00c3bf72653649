/*
 * Copies the active layer into a new layer directly above it and makes the copy active. apply
 * draws the source texture into a fresh empty texture of the same size through the thread's shared
 * framebuffer. It then wraps that texture under a new id with the source's blend mode, opacity,
 * visibility and lock state. write stores nothing, because apply needs only the snapshot's current
 * active position.
 */
package garteto.undo;

import android.content.Context;

import garteto.framebuffer.Framebuffer;
import garteto.bf.ThreadContexts;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import java.io.DataOutputStream;
import java.util.UUID;

public class DuplicateLayerAction extends UndoAction
{
    @Override
    public void write(DataOutputStream dos)
    {
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        TextureLayer src = snapshot.getLayers().get(snapshot.getActiveLayerPosition());
        GlTexture texture = GlTexture.createEmpty(src.width, src.height);

        Framebuffer framebufferState = ThreadContexts.getFramebufferState();
        // The copy gets its own texture object, filled by drawing the source into it, rather than
        // a reference to the source's texture.
        TextureHelper.drawTexture(framebufferState, src.getTexture(), texture);

        TextureLayer layer = TextureLayer.createWithNewId(UUID.randomUUID(), texture, src.blendMode,
                src.opacity, src.visible, src.locked);
        int i = snapshot.getActiveLayerPosition();
        // Example: with active position 2, the copy lands at 3, the layers previously from 3
        // upward move up by one, and 3 becomes active.
        snapshot.getLayers().add(i + 1, layer);
        snapshot.setActiveLayerPosition(i + 1);
    }

    @Override
    public int getType()
    {
        return 5;
    }
}
