/*
 * Holds five tables of preset sizes, from SIZES_SMALL up to SIZES_XXLARGE, each with five sizes in
 * the same slot order. fitPresetSizes picks, for each slot, the largest entry that fits the
 * template size by both area and longest side. When none of the four larger tiers fits, the slot
 * keeps its SIZES_SMALL entry, even if that entry is bigger than the template.
 */
package garteto.drawui;

import com.renlenex.draw.util.Size;

import java.util.ArrayList;
import java.util.List;

public class PreviewSizes {

    private static final List<Size> SIZES_SMALL = new ArrayList<>();
    private static final List<Size> SIZES_MEDIUM = new ArrayList<>();
    private static final List<Size> SIZES_LARGE = new ArrayList<>();
    private static final List<Size> SIZES_XLARGE = new ArrayList<>();
    private static final List<Size> SIZES_XXLARGE = new ArrayList<>();
    static {
        SIZES_SMALL.add(new Size(800, 600));
        SIZES_SMALL.add(new Size(600, 600));
        SIZES_SMALL.add(new Size(750, 500));
        SIZES_SMALL.add(new Size(600, 1000));
        SIZES_SMALL.add(new Size(480, 720));

        SIZES_MEDIUM.add(new Size(1200, 900));
        SIZES_MEDIUM.add(new Size(1000, 1000));
        SIZES_MEDIUM.add(new Size(1200, 800));
        SIZES_MEDIUM.add(new Size(768, 1280));
        SIZES_MEDIUM.add(new Size(720, 1080));

        SIZES_LARGE.add(new Size(1600, 1200));
        SIZES_LARGE.add(new Size(1400, 1400));
        SIZES_LARGE.add(new Size(1536, 1024));
        SIZES_LARGE.add(new Size(900, 1500));
        SIZES_LARGE.add(new Size(1024, 1536));

        SIZES_XLARGE.add(new Size(2000, 1500));
        SIZES_XLARGE.add(new Size(1600, 1600));
        SIZES_XLARGE.add(new Size(1800, 1200));
        SIZES_XLARGE.add(new Size(1200, 2000));
        SIZES_XLARGE.add(new Size(1400, 2100));

        SIZES_XXLARGE.add(new Size(2400, 1800));
        SIZES_XXLARGE.add(new Size(2048, 2048));
        SIZES_XXLARGE.add(new Size(2304, 1536));
        SIZES_XXLARGE.add(new Size(1536, 2560));
        SIZES_XXLARGE.add(new Size(1600, 2400));
    }

    /**
     * Tries the tiers from the largest down for each slot, and a count above five makes get throw
     * IndexOutOfBoundsException. Example for slot 0 with a 1920×1080 template: 2400×1800 and
     * 2000×1500 have more area. 1600×1200 has 1,920,000 against 2,073,600 and a longest side of
     * 1600 against 1920, so it is chosen.
     */
    public static List<Size> fitPresetSizes(Size templateSize, int count) {
        List<Size> sizes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // size starts as the SIZES_SMALL fallback, while smallSize through xLargeSize hold the
            // entries from SIZES_MEDIUM through SIZES_XXLARGE.
            Size size = SIZES_SMALL.get(i);
            Size smallSize = SIZES_MEDIUM.get(i);
            Size mediumSize = SIZES_LARGE.get(i);
            Size largeSize = SIZES_XLARGE.get(i);
            Size xLargeSize = SIZES_XXLARGE.get(i);
            if (xLargeSize.area() <= templateSize.area() && xLargeSize.maxSide() <= templateSize.maxSide()) {
                size = xLargeSize;
            } else if (largeSize.area() <= templateSize.area() && largeSize.maxSide() <= templateSize.maxSide()) {
                size = largeSize;
            } else if (mediumSize.area() <= templateSize.area() && mediumSize.maxSide() <= templateSize.maxSide()) {
                size = mediumSize;
            } else if (smallSize.area() <= templateSize.area() && smallSize.maxSide() <= templateSize.maxSide()) {
                size = smallSize;
            }
            sizes.add(size);
        }
        return sizes;
    }

}
