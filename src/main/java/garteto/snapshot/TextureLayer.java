/*
 * Wraps one GPU texture as a layer entry, with ids, blend mode, opacity, visibility and lock state
 * inherited from HistoryItem. The texture comes from a caller-supplied texture, a blank fill, a
 * shared cache, or a file in the project directory. getFile writes the pixels back as a deflated
 * file named by the snapshot id plus ".cmp". Copies share the texture until cloneTexture
 * duplicates it, and dispose releases it.
 */
package garteto.snapshot;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.ByteBufferPool;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class TextureLayer extends HistoryItem
{
    /**
     * Null after dispose, so getFile and cloneTexture must not be called on a disposed layer.
     */
    public GlTexture texture;

    public static TextureLayer create(UUID layerId, UUID snapshotId,
                                      GlTexture texture, BlendMode blendMode, float opacity,
                                      boolean isVisible, boolean isLocked)
    {
        return new TextureLayer(layerId, snapshotId, texture, blendMode, opacity, isVisible, isLocked);
    }

    /**
     * Keeps the given layer id but assigns a fresh random snapshot id, so getFile saves the
     * texture under its own file name.
     */
    public static TextureLayer createWithNewId(UUID layerId,
                                               GlTexture texture, BlendMode blendMode, float opacity,
                                               boolean isVisible, boolean isLocked)
    {
        return new TextureLayer(layerId, UUID.randomUUID(), texture, blendMode, opacity, isVisible, isLocked);
    }

    /**
     * Opacity is on a 0 to 100 scale, as MergeLayersAction divides it by 100, so 100 is fully
     * opaque. The layer starts visible and unlocked, with NORMAL blending and two fresh random
     * ids.
     */
    public static TextureLayer createBlank(int width, int height, FloatColor color)
    {
        return create(UUID.randomUUID(), UUID.randomUUID(), GlTexture.create(width, height, color), BlendMode.NORMAL, 100, true, false);
    }

    /**
     * Looks the texture up in the shared map by snapshot id first. On a miss it loads "<id>.cmp",
     * falls back to a file named only by the id, and stores the result in the map so later layers
     * with the same id reuse it. The inherited width and height size the load.
     */
    public TextureLayer(Project project, JSONObject json, Map<String, GlTexture> textures)
    {
        super(json);
        if (textures != null)
            texture = textures.get(snapshotId.toString());
        if (texture == null)
        {
            File fi = new File(project.getDirectory(), snapshotId.toString() + ".cmp");
            if (!fi.exists())
                fi = new File(project.getDirectory(), snapshotId.toString());
            texture = GlTexture.fromFile(fi,
                    width, height);
            if (textures != null)
                textures.put(snapshotId.toString(), texture);
        }
    }

    public TextureLayer(UUID layerId, UUID snapshotId, GlTexture texture, BlendMode blendMode, float opacity, boolean isVisible, boolean isLocked)
    {
        super(layerId, snapshotId, texture.width, texture.height, blendMode, opacity, isVisible, isLocked);
        this.texture = texture;
    }

    /**
     * Shares the same GlTexture reference; nothing is duplicated until cloneTexture.
     */
    public TextureLayer(TextureLayer textureLayer)
    {
        super(textureLayer);
        texture = textureLayer.texture;
    }

    public TextureLayer(BitmapLayer layer, UUID snapshotId, GlTexture texture)
    {
        this(layer.getId(), snapshotId, texture, layer.getBlendMode(), layer.getOpacity(), layer.isVisible(), layer.isLocked());
    }

    public GlTexture getTexture()
    {
        return texture;
    }

    /**
     * Gives this layer its own copy and leaves the old texture to any other layers that still
     * reference it.
     */
    public void cloneTexture()
    {
        texture = texture.duplicate();
    }

    @Override
    public void dispose()
    {
        // Clearing the field makes a second dispose do nothing.
        if (texture != null)
        {
            texture.release();
            texture = null;
            System.gc();
        }
    }

    @Override
    public File getFile(Project project, boolean rewrite)
    {
        File fi = new File(project.getDirectory(), snapshotId.toString() + ".cmp");
        // Writes only when the file is empty or missing (length is 0 for a missing file) or
        // rewrite is set, and only if the texture is still valid. Otherwise the existing file is
        // returned as is. The pooled buffer holds four bytes per pixel, so 1024 by 768 needs
        // 3,145,728 bytes, and it goes back to the pool after saving.
        if ((fi.length() == 0 || rewrite) && texture.isValid())
        {
            ByteBuffer pixels = ByteBufferPool.acquire(texture.width * texture.height * 4);
            System.currentTimeMillis();
            TextureHelper.readPixels(texture, pixels);
            BitmapUtils.saveDeflated(pixels, fi);
            ByteBufferPool.release(pixels);
        }
        return fi;
    }

    @Override
    protected String getType()
    {
        return "texture";
    }
}
