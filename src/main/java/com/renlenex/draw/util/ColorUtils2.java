/*
 * Mixes two colors channel by channel.
 */
package com.renlenex.draw.util;

import android.graphics.Color;

import com.renlenex.draw.util.math.MathUtils;

public class ColorUtils2 {

    public static int blend(int colorFrom, int colorTo, float ratio) {
        final int redFrom = Color.red(colorFrom);
        final int greenFrom = Color.green(colorFrom);
        final int blueFrom = Color.blue(colorFrom);
        final int redTo = Color.red(colorTo);
        final int greenTo = Color.green(colorTo);
        final int blueTo = Color.blue(colorTo);

        // Red, green and blue are each interpolated with MathUtils.lerp. The inputs' alpha is
        // ignored, and Color.rgb makes the result fully opaque.
        return Color.rgb(MathUtils.lerp(redFrom, redTo, ratio), MathUtils.lerp(greenFrom, greenTo, ratio), MathUtils.lerp(blueFrom, blueTo, ratio));
    }
}
