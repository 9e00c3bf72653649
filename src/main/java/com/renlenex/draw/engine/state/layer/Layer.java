/*
 * Base for canvas layers. It holds an id fixed at construction, plus size, blend mode, opacity,
 * visibility and lock state. Subclasses supply release for their own resources, and applyState
 * copies the shared fields from a history snapshot.
 */
package com.renlenex.draw.engine.state.layer;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;

import java.util.UUID;

import garteto.snapshot.HistoryItem;

public abstract class Layer {

    protected final UUID id;
    protected int width;
    protected int height;
    protected BlendMode blendMode;
    /**
     * Percent scale: it defaults to 100, and getOpacityRatio divides it by 100.
     */
    protected float opacity; 
    protected boolean visible;
    protected boolean locked;

    protected Layer(int width, int height) {
        this(UUID.randomUUID(), width, height);
    }

    protected Layer(UUID id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.blendMode = BlendMode.NORMAL;
        this.visible = true;
        this.locked = false;
        // Defaults are normal blend, visible, unlocked and fully opaque at 100.
        this.opacity = 100;
    }

    public UUID getId() {
        return id;
    }

    public void applyState(Context context, HistoryItem historyItem) {
        // Id, width and height stay unchanged; only these four fields come from the snapshot.
        this.opacity = historyItem.opacity;
        this.blendMode = historyItem.blendMode;
        this.visible = historyItem.visible;
        this.locked = historyItem.locked;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    


    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    public float getOpacityRatio() {
        // For example, opacity 75 gives 0.75; float division keeps fractions.
        return opacity / 100;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void toggleVisible() {
        // Goes through the setter, so a subclass override of setVisible also runs.
        setVisible(!visible);
    }

    public void toggleLocked() {
        setLocked(!locked);
    }

    public abstract void release();
}
