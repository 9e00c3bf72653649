/*
 * Immutable description of a background layer: the common layer fields, plus a fill color, a tile
 * asset name and whether the layer is filled with color.
 */
package com.renlenex.draw.engine.state.layer;

import com.renlenex.draw.engine.BlendMode;

import java.io.Serializable;
import java.util.UUID;

public class BackgroundLayerInfo extends LayerInfo implements Serializable {
    
    public final int fillColor; 
    public final String tileAssetName; 
    public final boolean filledWithColor; 

    public BackgroundLayerInfo(UUID id, int position, BlendMode blendMode, float opacity, boolean visible, int width, int height, int fillColor, String tileAssetName, boolean filledWithColor) {
        // Background layers are always recorded as unlocked.
        super(id, position, blendMode, opacity, visible, width, height, false);
        this.fillColor = fillColor;
        this.tileAssetName = tileAssetName;
        this.filledWithColor = filledWithColor;
    }
}
