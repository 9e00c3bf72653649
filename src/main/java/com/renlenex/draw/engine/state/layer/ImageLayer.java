/*
 * Layer for a background that is either a plain color or an image drawn from a named asset. Its
 * settings convert to and from a BackgroundLayer snapshot. reloadImage keeps the GL texture in
 * step with those settings: it drops the texture when the layer is a color fill or has no asset.
 * Otherwise it ensures a texture at layer size and asks the state holder to draw the asset into
 * it.
 */
package com.renlenex.draw.engine.state.layer;

import android.content.Context;
import android.text.TextUtils;

import com.renlenex.draw.engine.FloatColor;

import java.util.UUID;

import garteto.bf.ThreadContexts;
import garteto.texture.GlTexture;
import garteto.snapshot.BackgroundLayer;
import garteto.snapshot.HistoryItem;

public class ImageLayer extends Layer {

    private int color = 0;
    private String assetName;

    /**
     * Starts true, so until an asset is set and this flag is cleared, reloadImage holds no
     * texture.
     */
    private boolean placeholder = true;
    private GlTexture bitmapHandle;
    private String lastLoadedAsset;

    public ImageLayer(UUID id, int width, int height) {
        super(id, width, height);
        // New layers default to white in ARGB int form.
        color = FloatColor.toArgb(FloatColor.WHITE);
    }

    public ImageLayer(int width, int height) {
        this(UUID.randomUUID(), width, height);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public GlTexture getBitmapHandle() {

        return bitmapHandle;
    }

    public BackgroundLayer toState() {

        // Passes the layer id, plus a freshly generated UUID as the second argument, so each call
        // makes a snapshot with a new value there.
        return new BackgroundLayer(
                getId(),
                UUID.randomUUID(),
                width,
                height,
                blendMode,
                opacity,
                visible,
                color,
                assetName,
                placeholder
        );
    }

    @Override
    public void applyState(Context context, HistoryItem historyItem) {

        super.applyState(context, historyItem);
        // Throws ClassCastException if the item is not a BackgroundLayer.
        BackgroundLayer backgroundLayer = (BackgroundLayer) historyItem;
        color = backgroundLayer.color;
        assetName = backgroundLayer.tileName;
        placeholder = backgroundLayer.isFilledWithColor;

        reloadImage(context);
    }

    public void reloadImage(Context context) {
        // A color fill, or an empty or null asset name, releases the texture and forgets the last
        // asset.
        if (TextUtils.isEmpty(assetName) || placeholder) {

            if (bitmapHandle != null) {
                bitmapHandle.release();
                bitmapHandle = null;
            }
            lastLoadedAsset = null;

        } else if ((!TextUtils.equals(assetName, lastLoadedAsset)) && (!TextUtils.isEmpty(assetName))) {

            // Reuses the existing texture while it is still valid; otherwise it allocates an empty
            // one of the layer's size.
            if (bitmapHandle == null || !bitmapHandle.isValid()) {

                bitmapHandle = GlTexture.createEmpty(width, height);
            }

            ThreadContexts.getStateHolder().drawBackground(context, assetName, bitmapHandle, width, height);
        }
    }

    public static ImageLayer fromState(Context context, BackgroundLayer state) {

        ImageLayer layer = new ImageLayer(state.layerId, state.width, state.height);
        layer.setBlendMode(state.blendMode);
        layer.setOpacity(state.opacity);
        layer.setVisible(state.visible);
        
        
        layer.setColor(state.color);
        layer.setAssetName(state.tileName);
        layer.setPlaceholder(state.isFilledWithColor);

        
        layer.reloadImage(context);

        return layer;
    }

    @Override
    public void release() {

        if (bitmapHandle != null) {
            bitmapHandle.release();
            bitmapHandle = null;
        }

        lastLoadedAsset = null;
    }
}
