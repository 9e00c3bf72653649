/*
 * Plain snapshot of a layer's id, stacking position, blend mode, opacity, visibility, size and
 * lock flag.
 */
package com.renlenex.draw.engine.state.layer;

import com.renlenex.draw.engine.BlendMode;

import java.util.UUID;

public class LayerInfo  {

    public final UUID id;

    public final BlendMode blendMode;
    public final float opacity; 
    public final boolean visible;
    public final int width;
    public final int height;
    /**
     * The only non-final field, so the lock state can change after construction.
     */
    public boolean locked; 
    public final int position;

    public LayerInfo(UUID id, int position, BlendMode blendMode, float opacity, boolean visible, int width, int height, boolean locked) {
        this.blendMode = blendMode;
        this.id = id;
        this.position = position;
        this.opacity = opacity;
        this.visible = visible;
        this.width = width;
        this.height = height;
        this.locked = locked;
    }
}
