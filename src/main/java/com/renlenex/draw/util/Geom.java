/*
 * Static 2D geometry helpers for points, distances, angles and interpolation, plus small enums for
 * fit and side choices.
 */
package com.renlenex.draw.util;

import android.graphics.Matrix;
import android.graphics.PointF;

public abstract class Geom {

    private static float[] scratchPoint = new float[2];
    private static final Matrix scratchMatrix = new Matrix();

    /**
     * Calculate the midpoint between two points and store the result in outMidpoint.
     */
    public static void midpoint(final PointF point1, final PointF point2, final PointF outMidpoint) {
        outMidpoint.set((point1.x + point2.x) / 2f, (point1.y + point2.y) / 2f);
    }

    /**
     * Calculate squared euclidean distance between two points;
     */
    public static float distanceSquared(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        // Takes the square root of distanceSquared; for example, (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(distanceSquared(x1, y1, x2, y2));
    }

    public static float distanceBetween(PointF point1, PointF point2) {
        return distance(point1.x, point1.y, point2.x, point2.y);
    }

    public static float angle(float x1, float y1, float x2, float y2) {
        // Returns radians from the positive x axis via atan2; for example, (0,0) to (0,1) gives
        // π/2.
        return (float) Math.atan2(y2 - y1, x2 - x1);
    }

    public static float angleBetween(PointF point1, PointF point2) {
        return angle(point1.x, point1.y, point2.x, point2.y);
    }

    public static float lerp(float p1, float p2, float fraction) {
        // A fraction of 0 gives p1 and 1 gives p2. lerp(10, 20, 0.25) is 12.5, and fractions
        // outside 0 to 1 extrapolate.
        return p1 + (p2 - p1) * fraction;
    }

    public static float sign(float value) {
        // Zero, including -0, counts as positive and yields 1; NaN also yields 1.
        return value < 0 ? -1 : 1;
    }

    public enum Fit {

        WIDTH, HEIGHT, CENTER,
        START, END;
    }

    public enum VerticalSide {
        LEFT, RIGHT
    }

    public enum HorizontalSide {

        TOP, BOTTOM
    }
}
