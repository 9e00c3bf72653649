package com.renlenex.draw.util.math;

import android.graphics.Matrix;

/**
 * A 2D transform kept as an android.graphics.Matrix. setBounds maps a pixel box to GL clip space
 * (left/top edge to -1, right/bottom edge to +1); getValues gives the matrix column-major, as a
 * GLSL mat3 uniform takes it.
 */
public class Transform {
    public static final Transform IDENTITY = new Transform();

    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final float[] rowMajor = new float[9];
    private final float[] values = new float[9];

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix m) {
        matrix.set(m);
    }

    public Matrix getInverse() {
        matrix.invert(inverse);
        return inverse;
    }

    public float[] getValues() {
        matrix.getValues(rowMajor);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                values[col * 3 + row] = rowMajor[row * 3 + col];
            }
        }
        return values;
    }

    /** The scale of the matrix along x. */
    public float getScale() {
        matrix.getValues(rowMajor);
        return (float) Math.hypot(rowMajor[Matrix.MSCALE_X], rowMajor[Matrix.MSKEW_Y]);
    }

    public void setBounds(float left, float top, float right, float bottom) {
        matrix.reset();
        matrix.setTranslate(-(left + right) / 2f, -(top + bottom) / 2f);
        matrix.postScale(2f / (right - left), 2f / (bottom - top));
    }

    public void setOrtho(float left, float top, float right, float bottom) {
        setBounds(left, top, right, bottom);
    }

    public void setRect(float x, float y, float width, float height) {
        setBounds(x, y, x + width, y + height);
    }

    public void setViewport(float x, float y, int width, int height) {
        setBounds(x, y, x + width, y + height);
    }
}
