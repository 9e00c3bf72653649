/*
 * Draws a hue slider: the bar shows each hue from 0 to 360 degrees at the model's current
 * saturation and value. The pointer maps linearly onto hue over that range. The gradient is
 * rebuilt only when saturation, value or the bar bounds change.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class HueBarView extends ColorBarView {
    private LinearGradient gradient;

    /**
     * Inputs of the cached gradient, checked in getShader.
     */
    private float lastSaturation, lastValue;
    private float lastLeft, lastRight, lastCenterY;

    public HueBarView(Context context) {
        super(context);
    }

    public HueBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HueBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Shader getShader() {
        // The gradient depends on saturation, value and the bar position only, so dragging hue
        // never rebuilds it.
        if (gradient == null || lastSaturation != colorModel.getSaturation() || lastValue != colorModel.getValue()
                || barRect.left != lastLeft || barRect.right != lastRight || barRect.centerY() != lastCenterY) {
            // With null positions the 361 stops are spaced evenly, so hue h sits at h/360 of the
            // bar width, the same mapping ColorBarView uses for the pointer.
            gradient = new LinearGradient(barRect.left, barRect.centerY(), barRect.right, barRect.centerY(), updateShader(), null, Shader.TileMode.CLAMP);
            lastSaturation = colorModel.getSaturation();
            lastValue = colorModel.getValue();
            lastLeft = barRect.left;
            lastRight = barRect.right;
            lastCenterY = barRect.centerY();
        }
        return gradient;
    }

    @Override
    protected void setValue(float newX) {
        // Hue is stored as a float with no truncation, unlike the RGB bars.
        colorModel.setHue(newX);
    }

    @Override
    protected float getValue() {
        return colorModel.getHue();
    }

    @Override
    protected float getMinValue() {
        return 0;
    }

    @Override
    protected float getMaxValue() {
        return 360;
    }

    // One color per degree of hue, at the current saturation and value
    private int[] updateShader() {
        // The 361 entries cover degrees 0 through 360 inclusive, matching getMaxValue.
        int[] colors = new int[361];
        float saturation = colorModel.getSaturation();
        float value = colorModel.getValue();
        int count = 0;

        for (int i = 0; i < colors.length; i++, count++) {
            colors[count] = Color.HSVToColor(new float[]{i, saturation, value});
        }
        return colors;
    }

}
