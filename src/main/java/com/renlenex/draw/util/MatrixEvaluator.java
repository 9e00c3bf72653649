/*
 * Interpolates each of the nine values of two matrices linearly, e.g. a scale of 1 to 3 gives 2 at
 * fraction 0.5.
 */
package com.renlenex.draw.util;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * Animates between two matrices value by value.
 */
public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    private final float[] start = new float[9];
    private final float[] end = new float[9];
    /**
     * The same instance is returned and overwritten on every call; copy it to keep a value.
     */
    private final Matrix result = new Matrix();

    @Override
    public Matrix evaluate(float fraction, Matrix from, Matrix to) {
        from.getValues(start);
        to.getValues(end);
        for (int i = 0; i < 9; i++) {
            end[i] = start[i] + (end[i] - start[i]) * fraction;
        }
        result.setValues(end);
        return result;
    }
}
