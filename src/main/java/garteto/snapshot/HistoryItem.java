/*
 * Holds the saved properties of one layer within a snapshot: its layer id, the snapshot id that
 * DrawingHistory uses to name its pixel file, its size, blend mode, opacity, visibility and lock.
 * The JSON constructor reads the keys that toJson writes. Subclasses supply the type tag, the file
 * lookup and dispose.
 */
package garteto.snapshot;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.Project;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HistoryItem {

    public UUID layerId;
    public BlendMode blendMode;
    public boolean locked;
    public boolean visible;
    public float opacity;
    /**
     * Reused across snapshots while the layer's pixels stay unchanged, and replaced by a new
     * random id when they change.
     */
    public UUID snapshotId;
    public int height;
    public int width;

    protected HistoryItem(UUID layerId, UUID snapshotId, int width, int height, BlendMode blendMode, float opacity, boolean visible, boolean locked) {
        this.layerId = layerId;
        this.snapshotId = snapshotId;

        this.blendMode = blendMode;
        this.opacity = opacity;
        this.visible = visible;

        this.width = width;
        this.height = height;
        this.locked = locked;

    }

    protected HistoryItem(HistoryItem ci) {
        // The copy shares the same UUID and BlendMode objects as the source.
        this(ci.layerId, ci.snapshotId, ci.width, ci.height, ci.blendMode, ci.opacity, ci.visible, ci.locked);
    }

    protected HistoryItem(JSONObject json) {
        try {
            // All reads happen before setFields, so a missing or malformed required key leaves
            // every field at its default: null ids, zero size and false flags.
            UUID layerId = UUID.fromString(json.getString("layerID"));
            UUID snapshotId = UUID.fromString(json.getString("snapshotID"));

            BlendMode blendMode = BlendMode.valueOf(json.getString("blendMode"));
            float opacity = (float) json.getDouble("opacity");

            // "locked" is optional and defaults to false, while "visible" and the other keys are
            // required.
            boolean isLocked = json.optBoolean("locked");
            boolean isVisible = json.getBoolean("visible");

            setFields(layerId, snapshotId, json.getInt("width"),
                    json.getInt("height"), blendMode, opacity,
                    isVisible, isLocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setFields(UUID layerId, UUID snapshotId, int width, int height, BlendMode blendMode, float opacity, boolean visible, boolean locked) {
        this.layerId = layerId;
        this.snapshotId = snapshotId;

        this.blendMode = blendMode;
        this.opacity = opacity;
        this.visible = visible;

        this.width = width;
        this.height = height;
        this.locked = locked;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public abstract void dispose();

    protected abstract String getType();

    public JSONObject toJson() throws JSONException {
        JSONObject node = new JSONObject();

        // "type" is written to the JSON, but the JSON constructor here does not read it back.
        node.put("type", getType());

        node.put("layerID", layerId.toString());
        node.put("snapshotID", snapshotId.toString());

        node.put("blendMode", blendMode.toString());
        node.put("opacity", opacity);
        node.put("visible", visible);

        node.put("width", width);
        node.put("height", height);
        node.put("locked", locked);

        return node;
    }

    public abstract File getFile(Project project, boolean cookie);
}
