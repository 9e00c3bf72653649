/*
 * Fast table-based approximations of atan2, sine and cosine, plus linear interpolation and
 * clamping. Each table sits in its own nested holder class, so Java fills it the first time that
 * function is used rather than when MathUtils loads.
 */
package com.renlenex.color_picker_lib.util;

public class MathUtils {

    // Lookup table of atan2 values on a tableSize x tableSize grid over [0, 1)
    private static class AtanTable {
        /**
         * Entry j * tableSize + i holds atan2(j / tableSize, i / tableSize), with y along rows and
         * x along columns.
         */
        static final float[] values = new float[tableSize * tableSize];
        static {
            for (int i = 0; i < tableSize; i++)
                for (int j = 0; j < tableSize; j++) {
                    float x0 = (float)i / tableSize;
                    float y0 = (float)j / tableSize;
                    values[j * tableSize + i] = (float)Math.atan2(y0, x0);
                }

        }
    }

    // Lookup table of sine values over one full turn
    private static class SinTable {
        static final float[] values = new float[SIN_COUNT];
        static{
            // Samples are taken at the middle of each step; the next loop then overwrites the
            // entries for 0, 90, 180 and 270 degrees with exact sine values.
            for (int i = 0; i < SIN_COUNT; i++)
                values[i] = (float)Math.sin((i + 0.5f) / SIN_COUNT * PI2);
            for (int i = 0; i < 360; i+=90)
                values[(int)(i * DEG_TO_INDEX) & SIN_MASK] = (float)Math.sin(i * DEG_TO_RAD);
        }
    }
    /**
     * This is 128, so the atan table has 16384 entries and tableScale is 1/127.
     */
    static final int tableSize = (int)Math.sqrt(16384);
    private static final float tableScale = 1 / (tableSize - 1f);

    /**
     * Folds the point into the first quadrant and corrects the result afterward. For x < 0, the
     * table angle a becomes π − a when y ≥ 0 and a − π when y < 0; for x ≥ 0, mult restores the
     * sign of y. The larger coordinate maps to index 127: y 1 and x 2 give invDiv 63.5 and cell
     * (63, 127).
     */
    static public float atan2Fast(float y, float x) {
        float add, mult;
        if (x < 0) {
            if (y < 0) { y = -y; mult = 1; } else mult = -1;
            x = -x;
            add = -3.1415927f;
        } else {
            if (y < 0) { y = -y; mult = -1; } else mult = 1;
            add = 0f;
        }
        float invDiv = 1 / (((x < y) ? y : x) * tableScale);
        // When both coordinates are zero, invDiv is infinite, so Math.atan2 handles that point
        // instead of the table.
        if (invDiv == Float.POSITIVE_INFINITY)
            return ((float)Math.atan2(y, x) + add) * mult;
        int xi = (int)(x * invDiv);
        int yi = (int)(y * invDiv);
        return (AtanTable.values[yi * tableSize + xi] + add) * mult;
    }

    public static float lerpFloat(float start, float end, float fraction) {
        return start + fraction * (end - start);
    }

    public static int lerpInt(int start, int end, float fraction) {
        // The cast truncates toward zero, so lerpInt(0, 255, 0.5f) gives 127.
        return (int)(start + fraction * (end - start));
    }

    public static float clampFloat(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    private final static int SIN_BITS = 14;
    /**
     * This is 16383, the low 14 bits, so the sine table has 16384 entries.
     */
    private final static int SIN_MASK = ~(-1 << SIN_BITS);
    private final static int SIN_COUNT = SIN_MASK + 1;
    private final static float PI2 = 6.2831855f;
    private final static float HALF_PI = 1.5707964f;
    private final static float RAD_TO_INDEX = 2607.5945f;
    private final static float DEG_TO_INDEX = 45.511112f;
    private final static float DEG_TO_RAD = 0.017453292f;

    // Table-based sine and cosine approximations
    static public float sinFast(float rad) {
        // The cast truncates, and the mask wraps any index into the table, negative ones included
        // through two's complement, so angles outside one turn need no reduction.
        return SinTable.values[(int)(rad * RAD_TO_INDEX) & SIN_MASK];
    }

    static public float cosFast(float rad) {
        return SinTable.values[(int)((rad + HALF_PI) * RAD_TO_INDEX) & SIN_MASK];
    }

}
