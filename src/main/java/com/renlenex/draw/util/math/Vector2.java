/*
 * Holds a mutable 2D vector; set returns it for chaining and len gives its length.
 */
package com.renlenex.draw.util.math;

public class Vector2 {
    public float x;
    public float y;

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public float len() {
        return (float) Math.sqrt(x * x + y * y);
    }
}
