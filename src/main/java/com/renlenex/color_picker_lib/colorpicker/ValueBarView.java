/*
 * Gives ColorBarView a horizontal gradient from black to full brightness for the current hue and
 * saturation, and ties the bar to the HSV value component of colorModel over 0 to 1. getShader
 * keeps one LinearGradient and rebuilds it only when its colors or the bar's position change.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class ValueBarView extends ColorBarView {


    private LinearGradient gradient;
    private int lastStartColor;
    private int lastEndColor;
    private float lastLeft;
    private float lastRight;
    private float lastCenterY;

    public ValueBarView(Context context) {
        super(context);
    }

    public ValueBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValueBarView(Context context, AttributeSet attrs, int defStyleAddr) {
        super(context, attrs, defStyleAddr);
    }

    @Override
    protected Shader getShader() {
        // V=0 is black for any hue and saturation, so startColor stays constant and rebuilds are
        // driven by the end color or barRect.
        int startColor = Color.HSVToColor(new float[]{colorModel.getHue(), colorModel.getSaturation(), 0.0f});
        int endColor = Color.HSVToColor(new float[]{colorModel.getHue(), colorModel.getSaturation(), 1.0f});
        // Reuses the cached shader while both end colors and the bar position are unchanged,
        // avoiding a new gradient on every draw.
        if (gradient == null || startColor != lastStartColor || endColor != lastEndColor
                || barRect.left != lastLeft || barRect.right != lastRight || barRect.centerY() != lastCenterY) {
            // The gradient runs along the bar's horizontal center line, and CLAMP extends the end
            // colors past both ends.
            gradient = new LinearGradient(barRect.left, barRect.centerY(), barRect.right, barRect.centerY(),
                    startColor, endColor, Shader.TileMode.CLAMP);
            lastStartColor = startColor;
            lastEndColor = endColor;
            lastLeft = barRect.left;
            lastRight = barRect.right;
            lastCenterY = barRect.centerY();
        }
        return gradient;
    }

    @Override
    protected void setValue(float value) {
        colorModel.setValue(value);
    }

    @Override
    protected float getValue() {
        return colorModel.getValue();
    }

    @Override
    protected float getMinValue() {
        // The range 0 to 1 matches the value component that getValue and setValue pass through.
        return 0f;
    }

    @Override
    protected float getMaxValue() {
        return 1f;
    }
}
