/*
 * Offers stateless static helpers for clamping, interpolation, degree trigonometry, four-way min
 * and max, and power-of-two sizes.
 */
package com.renlenex.draw.util.math;

/**
 * Small numeric helpers of the engine. Angles are in degrees.
 */
public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Euclid's algorithm: gcd(12, 18) runs gcd(18, 12), gcd(12, 6), gcd(6, 0) and gives 6; the
     * sign is dropped at the end.
     */
    public static int gcd(int a, int b) {
        return b == 0 ? Math.abs(a) : gcd(b, a % b);
    }

    /**
     * When min exceeds max the result is min.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float lerp(float from, float to, float t) {
        return com.renlenex.color_picker_lib.util.MathUtils.lerpFloat(from, to, t);
    }

    /**
     * Rounds half up, so lerp(0, 10, 0.25) gives 3 rather than 2.5.
     */
    public static int lerp(int from, int to, float t) {
        return Math.round(from + (to - from) * t);
    }

    public static float sin(float degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }

    public static float cos(float degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }

    public static float min(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public static float max(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    /** The smallest power of two that is at least value (1 for values below 1). */
    public static int nextPowerOfTwo(int value) {
        // Doubles from 1, so 5 gives 8 and 8 stays 8.
        int power = 1;
        while (power < value) {
            power <<= 1;
        }
        return power;
    }

    public static int round(float value) {
        return Math.round(value);
    }
}
