package com.renlenex.draw.util;

/**
 * Random floats in a range from a seed that can be read and set again, so a stroke drawn once
 * more from a saved seed gets the same jitter.
 */
public class SeededRandom {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;

    private long seed;
    private float min;
    private float max;

    public SeededRandom() {
        this(0f, 1f);
    }

    public SeededRandom(float min, float max) {
        setRange(min, max);
        setSeed(System.nanoTime());
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float nextFloat() {
        seed = (seed * MULTIPLIER + 0xBL) & MASK;
        float unit = (int) (seed >>> 24) / (float) (1 << 24);
        return min + (max - min) * unit;
    }

    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed & MASK;
    }
}
