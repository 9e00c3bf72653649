/*
 * Draws the green channel slider: this ColorBarView subclass's gradient runs from the current red
 * and blue with green 0 to the same red and blue with green 255. It reads and writes green, 0 to
 * 255, on the shared ColorData.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class GreenBarView extends ColorBarView {
    /**
     * The last built gradient plus the colors and bar bounds it used, so getShader can reuse it.
     */
    private LinearGradient gradient;
    private int lastStartColor, lastEndColor;
    private float lastLeft, lastRight, lastCenterY;

    public GreenBarView(Context context) {
        super(context);
    }

    public GreenBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GreenBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Shader getShader() {
        int startColor = Color.rgb(colorModel.getRed(), 0, colorModel.getBlue());
        int endColor = Color.rgb(colorModel.getRed(), 255, colorModel.getBlue());
        // The gradient is rebuilt only when an end colour or the bar position changes, so
        // green-only changes reuse it.
        if (gradient == null || startColor != lastStartColor || endColor != lastEndColor
                || barRect.left != lastLeft || barRect.right != lastRight || barRect.centerY() != lastCenterY) {
            // Horizontal gradient along the bar's vertical center; CLAMP repeats the end colors
            // past the edges.
            gradient = new LinearGradient(barRect.left, barRect.centerY(), barRect.right, barRect.centerY(), startColor, endColor, Shader.TileMode.CLAMP);
            lastStartColor = startColor;
            lastEndColor = endColor;
            lastLeft = barRect.left;
            lastRight = barRect.right;
            lastCenterY = barRect.centerY();
        }
        return gradient;
    }

    @Override
    protected void setValue(float newX) {
        // The cast truncates: a value of 254.6 stores green 254, so 255 is reached only at the
        // right edge.
        colorModel.setGreen((int) newX);
    }

    @Override
    protected float getValue() {
        return colorModel.getGreen();
    }

    @Override
    protected float getMinValue() {
        return 0;
    }

    @Override
    protected float getMaxValue() {
        return 255;
    }
}
