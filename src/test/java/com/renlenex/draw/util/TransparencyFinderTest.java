/*
 * Checks that nativeTransparencyFinder returns 0 for an all-opaque bitmap and 1 once a pixel in
 * the scanned area is transparent. The width and height arguments bound the scan: with width 19
 * the transparent pixel in column 19 is left out, and the result is 0 again.
 */
package com.renlenex.draw.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransparencyFinderTest {
    @Test
    public void imageWithATransparentBorderIsFoundAndAnOpaqueOneIsNot() {
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        assertEquals(0, TransparencyFinder.nativeTransparencyFinder(image, image.getWidth(), image.getHeight()));
        // (19,9) is the last pixel of the 20 by 10 bitmap, so a scan that stops one column short
        // misses it.
        image.setPixel(19, 9, Color.TRANSPARENT);
        assertEquals(1, TransparencyFinder.nativeTransparencyFinder(image, image.getWidth(), image.getHeight()));
        // only the given area is looked at
        assertEquals(0, TransparencyFinder.nativeTransparencyFinder(image, 19, 10));
    }
}
