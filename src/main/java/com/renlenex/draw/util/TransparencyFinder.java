/*
 * Exposes one native Bitmap routine; its library loads when the class initializes.
 */
package com.renlenex.draw.util;

import android.graphics.Bitmap;

public class TransparencyFinder {
    static {
        System.loadLibrary("transparency-finder");
    }

    public static native int nativeTransparencyFinder(Bitmap bitmap, int threshold, int denominator);
}
