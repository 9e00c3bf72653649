/*
 * Drives the saturation of the shared colorModel from a draggable bar. getShader paints a
 * left-to-right gradient from saturation 0 to 1 at the model's current hue and value, and the
 * value accessors tie the bar to that 0..1 range.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class SaturationBarView extends ColorBarView
{
    private LinearGradient gradient;
    private int cachedStartColor;
    private int cachedEndColor;
    private float cachedLeft;
    private float cachedRight;
    private float cachedCenterY;

    public SaturationBarView(Context context)
    {
        super(context);
    }


    public SaturationBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public SaturationBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    protected Shader getShader()
    {
        // Hue and value are held while saturation goes from 0 to 1, so at value 0 both ends are
        // black and the bar shows no change, and at hue 120, value 1 it runs from white to pure
        // green.
        int startColor = Color.HSVToColor(new float[]{colorModel.getHue(), 0, colorModel.getValue()});
        int endColor = Color.HSVToColor(new float[]{colorModel.getHue(), 1, colorModel.getValue()});

        // The gradient is rebuilt only when hue or value changes its end colors or the bar moves or
        // resizes; changing only the saturation keeps the cached gradient.
        if (gradient == null || startColor != cachedStartColor || endColor != cachedEndColor
                || barRect.left != cachedLeft || barRect.right != cachedRight || barRect.centerY() != cachedCenterY)
        {
            // The gradient lies on the bar's horizontal center line, and CLAMP repeats the end
            // colors outside the bar.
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
        // The float goes to the model unchanged, unlike the red bar's integer cast, so the
        // saturation keeps fractional steps.
        colorModel.setSaturation(value);
    }


    @Override
    protected float getValue()
    {
        return colorModel.getSaturation();
    }

    @Override
    protected float getMinValue()
    {
        return 0;
    }

    @Override
    protected float getMaxValue()
    {
        return 1;
    }
}
