/*
 * Draws the blue channel slider: ColorBarView handles touch, layout and drawing, while this
 * subclass supplies a horizontal gradient from the current red and green with blue 0 to the same
 * red and green with blue 255. It maps the pointer onto blue values 0 to 255 of the shared
 * ColorData.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class BlueBarView extends ColorBarView {

    /**
     * Cached gradient and the inputs it was built from, compared on each getShader call.
     */
    private LinearGradient gradient;
    private int lastStartColor, lastEndColor;
    private float lastLeft, lastRight, lastCenterY;

    public BlueBarView(Context context) {
        super(context);
    }

    public BlueBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlueBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Shader getShader() {
        int startColor = Color.rgb(colorModel.getRed(), colorModel.getGreen(), 0);
        int endColor = Color.rgb(colorModel.getRed(), colorModel.getGreen(), 255);
        // The gradient is rebuilt only when an end colour or the bar position changes, which avoids
        // a new shader on every blue-only change.
        if (gradient == null || startColor != lastStartColor || endColor != lastEndColor
                || barRect.left != lastLeft || barRect.right != lastRight || barRect.centerY() != lastCenterY) {
            // Color stops sit at the bar's left and right edges at mid-height; CLAMP keeps the end
            // colors beyond them.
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
        // The float from ColorBarView is truncated, so a drag that maps to 127.9 stores blue 127.
        colorModel.setBlue((int) newX);
    }

    @Override
    protected float getValue() {
        return colorModel.getBlue();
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
