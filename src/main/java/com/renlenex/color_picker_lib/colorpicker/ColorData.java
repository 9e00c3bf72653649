/*
 * Keeps one color both as a packed ARGB int and as an HSV float array, plus a separate secondary
 * color, and passes change events on to registered listeners. Every setter that changes the color
 * updates both forms together. HSV setters clamp the input and rebuild the int through
 * Color.HSVToColor, while channel setters splice bits into the int and re-derive HSV from it.
 * Setters never notify, so callers change the value first and then call notifyColorChanged or
 * notifyColorChangeEnded.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.graphics.Color;

import com.renlenex.color_picker_lib.util.MathUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks and holds color data in HSV format
 */

public class ColorData {
    /**
     * Hue is in degrees, and saturation and value are in 0..1. Each constructor replaces this
     * initial array.
     */
    private float[] hsv = new float[3];
    private int secondaryColor = Color.BLUE;
    private int color;
    /**
     * Being a set, adding the same listener twice registers it only once, and the order of
     * notification is unspecified.
     */
    private final Set<ColorListener> listeners = new HashSet<>(1);

    public ColorData(int color) {
        this.color = color;
        hsv = new float[3];
        Color.colorToHSV(color, hsv);
    }

    public ColorData(float[] initialColor) {
        // The array is kept rather than copied, so later HSV setters write into the caller's
        // array.
        hsv = initialColor;
        color = Color.HSVToColor(initialColor);
    }

    public ColorData() {
        this(new float[]{180.f, 0.5f, 0.5f});
    }

    /**
     * Sets the color and updates its HSV components. Listeners are not notified.
     * @param color color int
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        this.color = color;
    }

    public void setColorAndSecondary(int color, int secondary) {
        Color.colorToHSV(color, hsv);
        this.color = color;
        secondaryColor = secondary;
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public int getColor() {
        return color;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public float getHue() {
        // Hue is rounded to whole degrees, and saturation and value are rounded to two decimals,
        // so readers never see the full stored precision.
        return Math.round(hsv[0]);
    }

    public float getSaturation() {
        return roundToDecimals(hsv[1], 2);
    }

    public float getValue() {
        return roundToDecimals(hsv[2], 2);
    }

    public int getRed() {return Color.red(color);}
    public int getGreen() {return Color.green(color);}
    public int getBlue() {return Color.blue(color);}

    public void setHue(float newHue) {
        newHue = MathUtils.clampFloat(newHue, 0.0f, 360.f);
        // Hue is stored as a whole degree, which matches what getHue returns.
        hsv[0] = Math.round(newHue);
        color = Color.HSVToColor(hsv);
    }

    public void setSaturation(float newSaturation) {
        newSaturation = MathUtils.clampFloat(newSaturation, 0.0f, 1.0f);
        hsv[1] = newSaturation;
        color = Color.HSVToColor(hsv);
    }

    public void setValue(float newValue) {
        newValue = MathUtils.clampFloat(newValue, 0.0f, 1.0f);
        hsv[2] = newValue;
        color = Color.HSVToColor(hsv);
    }

    public void setRed(int newValue) {
        newValue = MathUtils.clampInt(newValue, 0, 255);
        // Clears bits 16–23 and ORs in the clamped red. For example, 0xFF123456 with red 0xAB
        // gives 0xFFAB3456, leaving alpha, green and blue untouched.
        color = color & 0xFF00FFFF;
        color = (newValue << 16) | color;
        // HSV is re-derived from the edited int so that getHue, getSaturation and getValue reflect
        // the new channel.
        Color.colorToHSV(color, hsv);
    }

    public void setGreen(int newValue) {
        newValue = MathUtils.clampInt(newValue, 0, 255);
        color = color & 0xFFFF00FF;
        color = (newValue << 8) | color;
        Color.colorToHSV(color, hsv);
    }

    public void setBlue(int newValue) {
        newValue = MathUtils.clampInt(newValue, 0, 255);
        color = color & 0xFFFFFF00;
        color = newValue | color;
        Color.colorToHSV(color, hsv);
    }



    public void addListener(ColorListener l) {
        listeners.add(l);
    }

    public void notifyColorChanged() {
        // Sends the current int to each listener while a change is in progress;
        // notifyColorChangeEnded sends the same int when the change finishes.
        for (ColorListener listener : listeners) {
            listener.onColorChanged(color);
        }
    }

    public void notifyColorChangeEnded(boolean animate, boolean fromCode) {
        for (ColorListener listener : listeners) {
            listener.onColorChangeEnded(color, animate, fromCode);
        }
    }



    public static float roundToDecimals(float d, int decimalPlace) {
        // Goes through Float.toString so that the float's shortest decimal form is rounded, not
        // its binary expansion. For example, 0.145f yields "0.145", which rounds half-up to 0.15
        // rather than to 0.14.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    public interface ColorListener {
        void onColorChangeEnded(int color, boolean animate, boolean fromCode);
        void onColorChanged(int color);
    }


    public interface ColorChangeListener {
        void onColorValuesChanged(int color, float hue, boolean lastModifiedRgb, boolean animate, boolean fromCode);
    }


    public interface StringListener {
        void onStringChanged(String newString);
    }
}
