package com.renlenex.draw.util.math;

/**
 * Axis-aligned rectangle: x, y is its corner with the smaller coordinates, getRight() and getTop()
 * the far edges (x + width, y + height).
 */
public class Rectangle {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        set(x, y, width, height);
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public void setX(float x) { this.x = x; }
    public void setY(float y) { this.y = y; }
    public void setWidth(float width) { this.width = width; }
    public void setHeight(float height) { this.height = height; }

    public float getRight() {
        return x + width;
    }

    public float getTop() {
        return y + height;
    }

    public void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void set(Rectangle other) {
        set(other.x, other.y, other.width, other.height);
    }

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    /** Grows this rectangle to hold other; an empty one takes other as it is. */
    public void merge(Rectangle other) {
        if (other.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            set(other);
            return;
        }
        union(other.x, other.y, other.getRight(), other.getTop());
    }

    /** Grows this rectangle to hold the point. */
    public void merge(float px, float py) {
        union(px, py, px, py);
    }

    private void union(float left, float bottom, float right, float top) {
        float newX = Math.min(x, left);
        float newY = Math.min(y, bottom);
        float newRight = Math.max(getRight(), right);
        float newTop = Math.max(getTop(), top);
        set(newX, newY, newRight - newX, newTop - newY);
    }

    public boolean overlaps(Rectangle other) {
        return x < other.getRight() && other.x < getRight() && y < other.getTop() && other.y < getTop();
    }

    /** Clips this rectangle to the box from (minX, minY) to (maxX, maxY). */
    public void normalize(float minX, float minY, float maxX, float maxY) {
        float left = Math.max(x, minX);
        float bottom = Math.max(y, minY);
        float right = Math.min(getRight(), maxX);
        float top = Math.min(getTop(), maxY);
        set(left, bottom, Math.max(0, right - left), Math.max(0, top - bottom));
    }
}
