/*
 * Static conversions between three-component float colors, plus a linear blend of two packed
 * colors. The two hsvTo methods take out the shared minimum, reshape what is left, scale it back
 * to the original peak and add the minimum back. rgbToHsv takes channels in 0–255 and returns hue
 * in degrees, with saturation and value in 0–1.
 */
package com.renlenex.color_picker_lib.util;

import android.graphics.Color;

public class ColorConversions {

    /**
     * All three inputs are read into locals before rgb is written, so hsv and rgb may be the same
     * array. Example: [0.8, 0.4, 0.2] gives min 0.2, r 0.4, c 0.2 and scale 1.5, and the output is
     * [0.8, 0.5, 0.2].
     */
    public static void hsvToRgbLower(float[] hsv, float[] rgb) {
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        // remove the white component
        float min = Math.min(Math.min(h, s), v);

        float r = h - min;
        float g = s - min;
        float b = v - min;

        float m = Math.max(Math.max(r, g), b);

        float c = Math.min(r, g);

        r -= c;
        g -= c;

        // Both parts are halved together, and only when both are non-zero. Example: [0.2, 0.6,
        // 0.4] leaves r 0, g 0.4 and b 0.2; halving gives 0.2 and 0.1, so c is 0.2 and g is 0.3;
        // scaling by 4/3 and adding 0.2 gives [0.2, 0.467, 0.6].
        if (b != 0f && g != 0f) {
            b = (float) (b / 2.0);
            g = (float) (g / 2.0);
        }

        c += g;
        g += b;

        // rescale so the largest component keeps its original magnitude
        float n = Math.max(Math.max(r, c), g);

        // n is zero only when all three inputs are equal; scaling is then skipped and every output
        // equals the minimum.
        if (n != 0f) {
            float scale = m / n;
            c *= scale;
            g *= scale;
            r *= scale;
        }

        c += min;
        g += min;
        r += min;

        rgb[0] = r;
        rgb[1] = c;
        rgb[2] = g;

    }

    /**
     * Mirrors hsvToRgbLower but pairs the second and third components and doubles instead of
     * halving. Example: [0.2, 0.4, 0.8] leaves r 0, g 0.2 and b 0.6; c becomes 0.2 and b 0.4, then
     * both double to 0.4 and 0.8; scaling by 0.75 and adding 0.2 gives [0.2, 0.5, 0.8].
     */
    public static void hsvToRgbUpper(float[] hsv, float[] rgb) {
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        // remove the white component
        float min = Math.min(Math.min(h, s), v);

        float r = h - min;
        float g = s - min;
        float b = v - min;

        float m = Math.max(Math.max(r, g), b);

        float c = Math.min(g, b);

        g -= c;
        b -= c;

        if (b != 0f && c != 0f) {
            b = (float) (b * 2.0);
            c = (float) (c * 2.0);
        }

        r += g;
        c += g;

        // rescale so the largest component keeps its original magnitude
        float n = Math.max(Math.max(r, c), b);

        if (n != 0f) {
            float scale = m / n;
            r *= scale;
            c *= scale;
            b *= scale;
        }

        c += min;
        b += min;
        r += min;

        rgb[0] = r;
        rgb[1] = c;
        rgb[2] = b;
    }

    /**
     * The output array comes first. When channels tie for the maximum, red is preferred, then
     * green. Example: (255, 0, 128) takes the red branch, (0 − 0.502) / 1 × 60 is about −30.1, and
     * adding 360 gives 329.9.
     */
    public static void rgbToHsv(float[] hsv, float[] rgb) {
        float h,s,v;

        float r = rgb[0] / 255.f;
        float g = rgb[1] / 255.f;
        float b = rgb[2] / 255.f;

        // v
        float x, delta;

        v = Math.max(Math.max(r, g), b);
        x = Math.min(Math.min(r, g), b);
        delta = v - x;

        // s
        if(v == 0.f) { s = 0.f; }
        else { s = (v-x)/v; }

        // h in degrees
        if (delta == 0.f) {
            h = 0.f;
        }
        else if (r == v) {
            h = (g - b) / delta;
        }
        else if (g == v) {
            h = 2.f + (b - r) / delta;
        }
        else {
            h = 4.f + (r - g) / delta;
        }
        h *= 60.f;

        if (h < 0.f) { h += 360.f; }

        // send back
        hsv[0] = h; hsv[1] = s; hsv[2] = v;

    }

    /**
     * Alpha of both inputs is dropped and the result is opaque. Each channel truncates, so red
     * going from 0 to 255 at 0.5 gives 127; fraction is not clamped here.
     */
    public static int interpolateColor(int color1, int color2, float fraction) {
        int red1 = Color.red(color1);
        int green1 = Color.green(color1);
        int blue1 = Color.blue(color1);

        int red2 = Color.red(color2);
        int green2 = Color.green(color2);
        int blue2 = Color.blue(color2);

        int red = MathUtils.lerpInt(red1, red2, fraction);
        int green = MathUtils.lerpInt(green1, green2, fraction);
        int blue = MathUtils.lerpInt(blue1, blue2, fraction);
        return  Color.rgb(red, green, blue);
    }
}
