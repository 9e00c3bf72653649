/*
 * Drives the red channel of the shared colorModel from a draggable bar. getShader paints a
 * left-to-right gradient from red 0 to red 255 with the model's current green and blue, and the
 * value accessors tie the bar to the 0..255 red range.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class RedBarView extends ColorBarView
{
    private LinearGradient gradient;
    private int cachedStartColor;
    private int cachedEndColor;
    private float cachedLeft;
    private float cachedRight;
    private float cachedCenterY;

    public RedBarView(Context context)
    {
        super(context);
    }


    public RedBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public RedBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    protected Shader getShader()
    {
        // Only green and blue come from the model, so each point of the bar shows the color that
        // red would give; green 100, blue 50 gives ends rgb(0,100,50) and rgb(255,100,50).
        int startColor = Color.rgb(0, colorModel.getGreen(), colorModel.getBlue());
        int endColor = Color.rgb(255, colorModel.getGreen(), colorModel.getBlue());

        // The gradient is rebuilt only when its end colors or the bar position change, so changing
        // only the red value reuses it.
        if (gradient == null || startColor != cachedStartColor || endColor != cachedEndColor
                || barRect.left != cachedLeft || barRect.right != cachedRight
                || barRect.centerY() != cachedCenterY)
        {
            // The gradient runs along the bar's horizontal center line, and CLAMP repeats the end
            // colors past the bar's edges.
            gradient = new LinearGradient(barRect.left, barRect.centerY(), barRect.right, barRect.centerY(),
                    startColor, endColor, Shader.TileMode.CLAMP);

            cachedStartColor = startColor;
            cachedEndColor = endColor;
            cachedLeft = barRect.left;
            cachedRight = barRect.right;
            cachedCenterY = barRect.centerY();
        }

        return gradient;
    }


    @Override
    protected void setValue(float value)
    {
        // The cast truncates, so a bar value of 127.9 stores red 127.
        colorModel.setRed((int) value);
    }


    @Override
    protected float getValue()
    {
        return colorModel.getRed();
    }

    @Override
    protected float getMinValue()
    {
        return 0;
    }

    @Override
    protected float getMaxValue()
    {
        // Together with the minimum of 0, this matches the channel range that Color.rgb accepts.
        return 255;
    }
}
