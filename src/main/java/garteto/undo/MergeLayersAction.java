/*
 * Merges the active layer into the one below it. Both are blended into a new texture and removed
 * from the snapshot, and a single layer replaces them at the lower position and becomes active.
 * write outputs nothing because the action holds no data.
 */
package garteto.undo;

import android.content.Context;

import java.io.DataOutputStream;
import java.util.UUID;

import garteto.texture.GlTexture;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

public class MergeLayersAction extends UndoAction {

    @Override
    public void write(DataOutputStream dos) {}

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer)
    {
        // Precondition: the active position is at least 1; otherwise the bottom index is -1.
        TextureLayer topLayer = snapshot.getLayers().get(snapshot.getActiveLayerPosition());
        TextureLayer bottomLayer = snapshot.getLayers().get(snapshot.getActiveLayerPosition() - 1);

        TextureLayer mergedLayer = TextureLayer.createWithNewId(UUID.randomUUID(),
                GlTexture.createEmpty(topLayer.width, topLayer.height), bottomLayer.blendMode,
                100, true, false);

        // Opacities go from the 0 to 100 scale to 0 to 1, so 60 becomes 0.6. The top layer's blend
        // mode decides how it combines with the bottom layer.
        renderer.drawBlended(topLayer.getTexture(), topLayer.opacity / 100f, bottomLayer.getTexture(),
                bottomLayer.opacity / 100f, topLayer.blendMode, mergedLayer.getTexture());
        mergedLayer.blendMode = bottomLayer.blendMode;
        int tempInt = snapshot.getActiveLayerPosition();
        snapshot.getLayers().remove(topLayer);
        snapshot.getLayers().remove(bottomLayer);
        // Example: with layers A, B, C and C active, B and C are removed and the merged layer is
        // inserted at 1, giving A, M with M active. The removed layers' textures are not disposed
        // here.
        snapshot.getLayers().add(tempInt - 1, mergedLayer);
        snapshot.setActiveLayerPosition(tempInt - 1);
    }

    @Override
    public int getType() {
        return 4;
    }

    public static MergeLayersAction create()
    {
        return new MergeLayersAction();
    }

}
