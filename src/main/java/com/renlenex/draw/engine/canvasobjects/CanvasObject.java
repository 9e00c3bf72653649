/*
 * Base for items placed on the canvas: a size, a position, a name and label, and an ItemTransform
 * that maps the item's local space, centred on its middle, into image space. hitTest runs that
 * mapping backwards.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.graphics.PointF;

import garteto.texture.GlTexture;

public abstract class CanvasObject {
    public String label;
    float positionX;
    float positionY;
    protected PointF localPoint = new PointF();
    private String name;
    protected PointF scratchPoint = new PointF();
    ItemTransform transform = new ItemTransform();
    float width;
    float height;

    public abstract GlTexture getTexture();

    public abstract void release();

    protected CanvasObject() {
    }

    protected CanvasObject(float width2, float height2) {
        this.width = width2;
        this.height = height2;
    }

    public void setName(String name2) {
        this.name = name2;
    }

    public String getName() {
        return this.name;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public float getPositionX() {
        return this.positionX;
    }

    public float getPositionY() {
        return this.positionY;
    }

    public void setPosition(float x, float y) {
        this.positionX = x;
        this.positionY = y;
    }

    public void setLabel(String label2) {
        this.label = label2;
    }

    /**
     * Maps the point into local space with the inverse of the transform's last built matrix, then
     * tests it against a box centred on the origin. For width 100, a local x from -50 to 50 is
     * inside. Each call overwrites localPoint.
     */
    public boolean hitTest(float x, float y) {
        this.localPoint.set(x, y);
        this.transform.inverseTransformPoint(this.localPoint);
        return Math.abs(this.localPoint.x) <= this.width / 2.0f && Math.abs(this.localPoint.y) <= this.height / 2.0f;
    }

    public ItemTransform getTransform() {
        return this.transform;
    }
}
