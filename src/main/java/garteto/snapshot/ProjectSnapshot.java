/*
 * Holds one state of a drawing: an optional background layer, an ordered list of texture layers,
 * the active layer index, a fixed width and height, and a dirty flag. fromJson rebuilds a snapshot
 * from the JSON that toJson writes, and loads layer textures through a shared cache map. The copy
 * constructor builds new layer objects that still point at the same textures. The getters, the
 * setter and toJson clamp the active index to the current layer list, because the list can shrink
 * after the index was stored. release disposes the textures of every layer and of the background.
 */
package garteto.snapshot;

import android.content.Context;
import android.util.Log;

import com.renlenex.draw.engine.Project;
import com.renlenex.draw.util.math.MathUtils;
import garteto.texture.GlTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSnapshot
{
    private BackgroundLayer background;
    /**
     * The constructors take this list as handed in, and getLayers returns it directly, so callers
     * such as MergeLayersAction edit it in place.
     */
    private final List<TextureLayer> layers;
    private int activeLayerPosition;
    private final int width;
    private final int height;
    /**
     * The copy constructor does not copy this flag, so a copy starts with false.
     */
    private boolean dirty;

    /**
     * Returns null when a required key is missing or malformed, because the JSONException is only
     * printed. Entries of type "background" become the background, and a later one replaces an
     * earlier one. Every other entry becomes a texture layer in array order. The textures map is
     * shared across calls, so layers with the same snapshot id reuse one texture.
     */
    static ProjectSnapshot fromJson(int width, int height, Context context, Project project, JSONObject json, Map<String, GlTexture> textures)
    {
        ProjectSnapshot work = null;
        try
        {
            int activeLayerPosition = json.getInt("activeLayerPosition");

            List<TextureLayer> layers = new ArrayList<>();
            BackgroundLayer background = null;
            JSONArray layersJson = json.getJSONArray("layers");
            for (int i = 0; i < layersJson.length(); i++)
            {
                if ("background".equals(layersJson.getJSONObject(i).optString("type")))
                {
                    background = new BackgroundLayer(context, layersJson.getJSONObject(i));
                    Log.e("BLSnapshot-visible", background.visible + "");
                } else
                {
                    layers.add(new TextureLayer(project, layersJson.getJSONObject(i), textures));
                }
            }
            // A saved index can point past the layers that loaded. For example, 5 with three
            // layers becomes 2.
            activeLayerPosition = MathUtils.clamp(activeLayerPosition, 0, layers.size() - 1);
            work = new ProjectSnapshot(width, height, layers, background, activeLayerPosition, false);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return work;
    }

    private ProjectSnapshot(int width, int height, List<TextureLayer> layers, BackgroundLayer background, int activeLayerPosition, boolean dirty)
    {
        this.width = width;
        this.height = height;
        this.layers = layers;
        this.activeLayerPosition = activeLayerPosition;
        this.background = background;
        this.dirty = dirty;
    }

    /**
     * Copies the layer objects but not their textures: each new TextureLayer points at the same
     * GlTexture. Releasing either snapshot therefore releases textures that the other still uses,
     * and a layer needs cloneTexture before its pixels can change independently.
     */
    public ProjectSnapshot(ProjectSnapshot snapshot)
    {
        width = snapshot.width;
        height = snapshot.height;
        activeLayerPosition = snapshot.activeLayerPosition;
        if (snapshot.background != null)
            background = new BackgroundLayer(snapshot.background);
        layers = new ArrayList<>(snapshot.layers.size());
        for (TextureLayer layer : snapshot.layers)
            layers.add(new TextureLayer(layer));
    }

    /**
     * Also writes the clamped index back to the field, so a stale index is corrected on first use.
     */
    public TextureLayer getActiveLayer()
    {
        activeLayerPosition = MathUtils.clamp(activeLayerPosition, 0, layers.size() - 1);
        return layers.get(activeLayerPosition);
    }

    /**
     * Linear search by layer id. Returns -1 when no layer matches, and the first match if ids
     * repeat.
     */
    public int indexOfLayer(UUID layerId)
    {
        for (int i = 0; i < layers.size(); i++)
        {
            if (layers.get(i).layerId.equals(layerId))
                return i;
        }
        return -1;
    }

    public int getActiveLayerPosition()
    {
        return MathUtils.clamp(activeLayerPosition, 0, layers.size() - 1);
    }

    public void setActiveLayerPosition(int activeLayerPosition)
    {
        this.activeLayerPosition = MathUtils.clamp(activeLayerPosition, 0, layers.size() - 1);
    }

    public BackgroundLayer getBackground()
    {
        return background;
    }

    public void setBackground(BackgroundLayer background)
    {
        Log.e("BGsnapshot", background.visible + "");
        this.background = background;
    }

    public List<TextureLayer> getLayers()
    {
        return layers;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * Takes the given list without copying it and stores the active index unclamped.
     */
    public static ProjectSnapshot create(int width, int height, List<TextureLayer> layers, BackgroundLayer background, int activeLayerPosition, boolean dirty)
    {
        return new ProjectSnapshot(width, height, layers, background, activeLayerPosition, dirty);
    }

    /**
     * creates an empty snapshot (without background and layers)
     *
     * @param width  width of the snapshot
     * @param height height of the snapshot
     * @return a new {@link ProjectSnapshot}
     */
    public static ProjectSnapshot createEmpty(int width, int height)
    {
        return new ProjectSnapshot(width, height, new ArrayList<TextureLayer>(), null, 0, false);
    }

    /**
     * The background goes first in the layers array, but fromJson finds it by its type, so its
     * position does not matter on reading. On JSONException the error is only printed, and
     * whatever has been put so far is returned.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            JSONArray layersJson = new JSONArray();
            if (background != null)
                layersJson.put(background.toJson());
            for (TextureLayer layer : layers)
                layersJson.put(layer.toJson());
            json.put("activeLayerPosition", MathUtils.clamp(activeLayerPosition, 0, layers.size() - 1));
            json.put("layers", layersJson);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Because snapshot copies share textures, this also frees the textures of any copy made from
     * or to this snapshot.
     */
    public void release()
    {
        for (TextureLayer layer : layers)
            layer.dispose();
        if (background != null)
        {
            background.dispose();
        }
    }
}
