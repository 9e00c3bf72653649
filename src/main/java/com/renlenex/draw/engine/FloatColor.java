/*
 * Keeps a color as four public float channels in 0..1 and converts them to and from packed ints in
 * three byte orders. ARGB is handled by setArgb, setFromArgb, fromArgb, toArgb and argbOf; RGBA by
 * the int constructor, setFromRgba and toString; and ABGR by packAbgr, which also backs equals and
 * hashCode. toAndroidColor turns an ABGR int into an Android color, and the hue helpers share one
 * HSV buffer under class-level synchronization.
 */
package com.renlenex.draw.engine;

import android.graphics.Color;

import junit.framework.Assert;

public class FloatColor {
    /**
     * These fields are public and unchecked: a value outside 0..1 written here stays until clamp
     * runs. Packing 1.5 gives 382, which spills into the neighboring byte.
     */
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public FloatColor() {
    }

    /**
     * Reads the int as RGBA, unlike setArgb: 0xFF0000FF becomes opaque red here but opaque blue
     * through setArgb.
     */
    public FloatColor(int argb) {
        setFromRgba(this, argb);
    }

    public FloatColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.clamp();
    }

    /**
     * Returns this so calls can be chained. NaN fails both comparisons and stays NaN, and the
     * packing methods then turn it into 0.
     */
    public FloatColor clamp() {
        if(this.red < 0.0F) {
            this.red = 0.0F;
        } else if(this.red > 1.0F) {
            this.red = 1.0F;
        }

        if(this.green < 0.0F) {
            this.green = 0.0F;
        } else if(this.green > 1.0F) {
            this.green = 1.0F;
        }

        if(this.blue < 0.0F) {
            this.blue = 0.0F;
        } else if(this.blue > 1.0F) {
            this.blue = 1.0F;
        }

        if(this.alpha < 0.0F) {
            this.alpha = 0.0F;
        } else if(this.alpha > 1.0F) {
            this.alpha = 1.0F;
        }

        return this;
    }

    public FloatColor setArgb(int argb) {
        setFromArgb(this, argb);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if(this != o) {
            if(o != null && this.getClass() == o.getClass()) {
                FloatColor that = (FloatColor)o;
                if(this.packAbgr() == that.packAbgr()) {
                    result = true;
                    return result;
                }
            }

            result = false;
            return result;
        } else {
            result = true;
            return result;
        }
    }

    @Override
    public int hashCode() {
        return this.packAbgr();
    }

    /**
     * Truncates rather than rounds, so 0.5 becomes 127 and GRAY packs to 0xFF7F7F7F.
     */
    public int packAbgr() {
        return (int)(this.alpha * 255.0F) << 24 | (int)(this.blue * 255.0F) << 16 | (int)(this.green * 255.0F) << 8 | (int)(this.red * 255.0F);
    }

    // RGBA hex string, zero-padded to 8 digits
    @Override
    public String toString() {
        int color = (int)(this.red * 255.0F) << 24 | (int)(this.green * 255.0F) << 16 | (int)(this.blue * 255.0F) << 8 | (int)(this.alpha * 255.0F);

        String hex;
        for(hex = Integer.toHexString(color); hex.length() < 8; hex = "0" + hex) {
            ;
        }

        return hex;
    }

    public static int toArgb(FloatColor c) {
        return (int)(c.alpha * 255.0F) << 24 | (int)(c.red * 255.0F) << 16 | (int)(c.green * 255.0F) << 8 | (int)(c.blue * 255.0F);
    }

    public static FloatColor fromArgb(int argb) {
        float r = (float)Color.red(argb) / 255.0F;
        float g = (float)Color.green(argb) / 255.0F;
        float b = (float)Color.blue(argb) / 255.0F;
        float a = (float)Color.alpha(argb) / 255.0F;
        return new FloatColor(r, g, b, a);
    }

    private static final float[] hsvBuffer = new float[3];
    private static float[] tempHsvA = new float[3];
    private static float[] tempHsvB = new float[3];
    private static float[] tempHsvC = new float[3];
    private static float[] tempHsvD = new float[3];
    private static float[] tempHsvE = new float[3];
    private static float[] tempHsvF = new float[3];


    /**
     * junit's Assert throws AssertionFailedError whatever the JVM assertion setting. Because deg
     * lies strictly inside plus or minus 360 and the hue starts in [0, 360), one wrap is enough:
     * 300 + 90 = 390 becomes 30, and 10 - 30 = -20 becomes 340. Alpha is passed back in separately
     * because HSV drops it.
     */
    public static synchronized int shiftHue(int argb, float deg) {
        Assert.assertTrue(-360f < deg && deg < 360f);
        Color.colorToHSV(argb, hsvBuffer);

        hsvBuffer[0] += deg;
        if (hsvBuffer[0] < 0f) {
            hsvBuffer[0] += 360f;
        } else if (hsvBuffer[0] >= 360f) {
            hsvBuffer[0] -= 360f;
        }

        return Color.HSVToColor(Color.alpha(argb), hsvBuffer);
    }

    /**
     * Keeps saturation, value and alpha and replaces only the hue: withHue of opaque red with 120
     * gives opaque green.
     */
    public static synchronized int withHue(int argb, float deg) {
        Assert.assertTrue(-360f < deg && deg < 360f);
        Color.colorToHSV(argb, hsvBuffer);
        hsvBuffer[0] = deg;
        return Color.HSVToColor(Color.alpha(argb), hsvBuffer);
    }

    public static synchronized float getHue(int argb) {
        Color.colorToHSV(argb, hsvBuffer);
        return hsvBuffer[0];
    }


    public static int argbOf(FloatColor floatColor) {
        return toArgb(floatColor);
    }

    // Reads an RGBA-packed int into the float channels
    public static void setFromRgba(FloatColor floatColor, int argb) {
        // The unsigned shift keeps the top byte positive, so 0xFF gives 255, not -1.
        floatColor.red = ((argb & 0b11111111_00000000_00000000_00000000) >>> 24) / 255f;
        floatColor.green = ((argb & 0b00000000_11111111_00000000_00000000) >>> 16) / 255f;
        floatColor.blue = ((argb & 0b00000000_00000000_11111111_00000000) >>> 8) / 255f;
        floatColor.alpha = (argb & 0b00000000_00000000_00000000_11111111) / 255f;
    }

    public static void setFromArgb(FloatColor floatColor, int argb) {
        floatColor.alpha = ((argb & 0b11111111_00000000_00000000_00000000) >>> 24) / 255f;
        floatColor.red = ((argb & 0b00000000_11111111_00000000_00000000) >>> 16) / 255f;
        floatColor.green = ((argb & 0b00000000_00000000_11111111_00000000) >>> 8) / 255f;
        floatColor.blue = (argb & 0b00000000_00000000_00000000_11111111) / 255f;
    }


    /**
     * These are shared instances with public fields, so writing a channel of one changes it for
     * every user. NONE is the same object as TRANSPARENT.
     */
    public static final FloatColor TRANSPARENT = new FloatColor(0,0,0,0);
    public static final FloatColor NONE = TRANSPARENT;
    public static final FloatColor WHITE = new FloatColor(1,1,1,1);
    public static final FloatColor BLACK = new FloatColor(0,0,0,1);
    public static final FloatColor RED = new FloatColor(1,0,0,1);
    public static final FloatColor GREEN = new FloatColor(0,1,0,1);
    public static final FloatColor BLUE = new FloatColor(0,0,1,1);
    public static final FloatColor LIGHT_GRAY = new FloatColor(0.75f, 0.75f, 0.75f, 1);
    public static final FloatColor GRAY = new FloatColor(0.5f, 0.5f, 0.5f, 1);
    public static final FloatColor DARK_GRAY = new FloatColor(0.25f, 0.25f, 0.25f, 1);
    public static final FloatColor PINK = new FloatColor(1f, 0.68f, 0.68f, 1);
    public static final FloatColor GOLD = new FloatColor(1f, 0.78f, 0, 1);
    public static final FloatColor YELLOW = new FloatColor(1, 1, 0, 1);
    public static final FloatColor MAGENTA = new FloatColor(1,0,1, 1);
    public static final FloatColor CYAN = new FloatColor(0,1,1, 1);
    public static final FloatColor OLIVE = new FloatColor(0.5f,0.5f,0, 1);
    public static final FloatColor PURPLE = new FloatColor(0.5f,0, 0.5f, 1);
    public static final FloatColor MAROON = new FloatColor(0.5f,0,0, 1);
    public static final FloatColor TEAL = new FloatColor(0,0.5f,0.5f, 1);
    public static final FloatColor NAVY = new FloatColor(0,0, 0.5f, 1);


    // Swaps the red and blue channels of a packed color
    public static int toAndroidColor(int intArgb ) {
        // Expects the ABGR order that packAbgr produces. For example, RED packs to 0xFF0000FF,
        // whose low byte 0xFF becomes the red argument and whose bits 16 to 23 (here 0) become the
        // blue argument.
        return android.graphics.Color.argb((intArgb & 0b11111111_00000000_00000000_00000000) >> 24,
                                           (intArgb &                   0b11111111),
                                           (intArgb & 0b00000000_00000000_11111111_00000000) >> 8,
                                           (intArgb & 0b00000000_11111111_00000000_00000000) >> 16
                                          );
    }
}
