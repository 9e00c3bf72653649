/*
 * Represents a canvas background in the snapshot history as either a solid color or a named tile
 * texture, stored with a "background" type tag. It can be built from a size and color, from an
 * ImageLayer, as a copy, or from JSON. The JSON constructor accepts the tile either as a resource
 * id looked up in TILE_NAMES or as an asset name, but toJson writes only the asset-name form. It
 * has no file of its own and nothing to release.
 */
package garteto.snapshot;

import android.content.Context;
import android.util.SparseArray;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.state.layer.ImageLayer;
import com.renlenex.draw.util.FileUtils;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundLayer extends HistoryItem {
    /**
     * Each tile name is listed under two ids. SparseArray.get returns null for an id that is not
     * in the map, so an unknown "tileRes" leaves tileName null.
     */
    static public SparseArray<String> TILE_NAMES;

    // Drawable resource ids of the background tiles mapped to their names
    static {
        TILE_NAMES = new SparseArray<String>();
        TILE_NAMES.put(2130837591, "Canvas");
        TILE_NAMES.put(2130837592, "Canvas");
        TILE_NAMES.put(2130837593, "Rice Paper");
        TILE_NAMES.put(2130837594, "Rice Paper");
        TILE_NAMES.put(2130837595, "Felt Paper");
        TILE_NAMES.put(2130837596, "Felt Paper");
        TILE_NAMES.put(2130837597, "Cardboard");
        TILE_NAMES.put(2130837598, "Cardboard");
        TILE_NAMES.put(2130837599, "Charcoal");
        TILE_NAMES.put(2130837600, "Charcoal");
        TILE_NAMES.put(2130837601, "Cinnamon");
        TILE_NAMES.put(2130837602, "Cinnamon");
    }

    public int color;
    public String tileName;
    public boolean isFilledWithColor = true;

    public BackgroundLayer(int w, int h, int color) {
        // Gives fresh random ids for both the layer and the snapshot, normal blending, opacity
        // 100, visible, an empty tile name, and filled with color.
        this(UUID.randomUUID(), UUID.randomUUID(), w, h, BlendMode.NORMAL, 100, true, color, "", true);
    }

    public BackgroundLayer(ImageLayer layer, UUID snapshotId) {
        this(layer.getId(), snapshotId, layer.getWidth(), layer.getHeight(), layer.getBlendMode(),
                layer.getOpacity(), layer.isVisible(), layer.getColor(), layer.getAssetName(),
                layer.isPlaceholder());
    }

    public BackgroundLayer(
            UUID layerId, UUID snapshotId, int width, int height, BlendMode blendMode, float opacity,
            boolean enabled, int color, String tileName, boolean isFilledWithColor) {

        // The last superclass flag is always false for background layers, whichever constructor is
        // used.
        super(layerId, snapshotId, width, height, blendMode, opacity, enabled, false);

        this.color = color;
        this.tileName = tileName;
        this.isFilledWithColor = isFilledWithColor;
    }

    public BackgroundLayer(BackgroundLayer other) {
        super(other);

        color = other.color;
        tileName = other.tileName;
        isFilledWithColor = other.isFilledWithColor;
    }

    public BackgroundLayer(Context context, JSONObject json) {
        super(json);

        try {
            // Field initializers have already run at this point. If getBoolean throws here,
            // isFilledWithColor keeps its default of true, color stays 0 and tileName stays null.
            isFilledWithColor = json.getBoolean("isFilledWithColor");
            color = json.getInt("color");

            // tileName is read only for tiled backgrounds, so a color-filled layer loaded from
            // JSON has a null tileName. "tileRes" takes precedence when both keys are present.
            if (!isFilledWithColor) {
                if (json.has("tileRes")) {
                    tileName = TILE_NAMES.get(json.getInt("tileRes"));
                } else if (json.has("tileAssetName")) {
                    tileName = FileUtils.backgroundTextureName(json.getString("tileAssetName"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public File getFile(Project project, boolean original) {
        // A background is fully described by its color and tile name, so it has no backing file.
        return null;
    }

    @Override
    protected String getType() {
        return "background";
    }

    @Override
    public JSONObject toJson() {

        JSONObject json = null;

        try {
            // If the superclass or any put throws, the exception is only printed. The caller then
            // gets null or a partly filled object.
            json = super.toJson();

            json.put("isFilledWithColor", isFilledWithColor);
            json.put("color", color);
            // The tile is always saved under "tileAssetName", even for color-filled layers, so a
            // reload goes through the FileUtils branch and never through "tileRes".
            json.put("tileAssetName", tileName);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
