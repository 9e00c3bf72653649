/*
 * Wraps a GlTexture as a drawable layer. Static factories build one from a size, from dimensions
 * with a clear color, from an existing texture or from a history snapshot, and toState turns it
 * back into a TextureLayer snapshot. Each texture the layer holds passes through setBitmapHandle,
 * which releases the texture it replaces, so the layer owns its handle until release.
 */
package com.renlenex.draw.engine.state.layer;

import android.content.Context;

import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.Size;

import java.util.UUID;

import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import garteto.snapshot.HistoryItem;
import garteto.snapshot.TextureLayer;

public class BitmapLayer extends Layer {

    



    public static BitmapLayer fromSize(final Size size) {
        return fromDimensions(size.width, size.height);
    }

    public static BitmapLayer fromDimensions(final int width, final int height) {
        return fromDimensionsAndConfig(width, height, FloatColor.TRANSPARENT);
    }

    public static BitmapLayer fromDimensionsAndConfig(final int width, final int height, final FloatColor config) {
        return fromTexture(GlTexture.create(width, height, config));
    }

    public static BitmapLayer fromTexture(final GlTexture texture) {
        return new BitmapLayer(texture);
    }

    public static BitmapLayer fromHandleWithId(final GlTexture texture, final UUID id) {
        return new BitmapLayer(texture, id);
    }

    public static BitmapLayer fromState(HistoryItem layer) {
        // Throws ClassCastException unless the item is a TextureLayer. The layer keeps the
        // snapshot's id and takes a duplicate of its texture, not the snapshot's own texture.
        final BitmapLayer newLayer = BitmapLayer.fromHandleWithId(((TextureLayer) layer).texture.duplicate(), layer.layerId);
        newLayer.setBlendMode(layer.blendMode);
        newLayer.setOpacity(layer.opacity);
        newLayer.setVisible(layer.visible);
        newLayer.setLocked(layer.locked);
        return newLayer;
    }

    private GlTexture bitmapHandle;

    private BitmapLayer(final GlTexture texture) {
        // Width and height come from the texture, and a new random id is drawn.
        super(texture.width, texture.height);
        setBitmapHandle(texture);
    }

    private BitmapLayer(final GlTexture texture, final UUID id) {
        super(id, texture.width, texture.height);
        setBitmapHandle(texture);
    }

    /**
     * Restores only the fields that Layer handles; the texture is left as it is.
     */
    @Override
    public void applyState(Context context, HistoryItem layer) {
        super.applyState(context, layer);
    }

    public TextureLayer toState() {
        return TextureLayer.createWithNewId(getId(), getBitmapHandle().duplicate(), getBlendMode(), getOpacity(), isVisible(), isLocked());
    }

    public GlTexture getBitmapHandle() {
        return bitmapHandle;
    }

    public void setBitmapHandle(final GlTexture bitmapHandle) {
        // The handle is null only during construction, so the first handle replaces nothing.
        if (this.bitmapHandle != null) {
            this.bitmapHandle.release();
        }
        this.bitmapHandle = bitmapHandle;
        this.bitmapHandle.setSmooth(false);
    }

    public void applyConfig(final FloatColor config) {
        TextureHelper.clearTo(bitmapHandle, config);
    }

    public BitmapLayer copy() {
        // The copy gets a new random id and always starts unlocked; blend mode, opacity and
        // visibility carry over.
        final BitmapLayer copy = new BitmapLayer(bitmapHandle.duplicate());
        copy.blendMode = this.blendMode;
        copy.opacity = this.opacity;
        copy.visible = this.visible;
        copy.locked = false;
        return copy;
    }

    @Override
    public void release() {
        bitmapHandle.release();
    }
}
