/*
 * Holds an EXIF orientation lookup and a list of standard EXIF tag names.
 */
package com.renlenex.common.exif;

public class ExifBuilder {

    /**
     * Each constant pairs an EXIF Orientation tag value with the rotation in degrees it implies;
     * mirrored values share the angle of their unmirrored partner, for example 1 and 2 both give
     * 0.
     */
    public enum ExifOrientation {
        TOP_LEFT(1, 0),
        TOP_RIGHT(2, 0),
        BOTTOM_RIGHT(3, 180),
        BOTTOM_LEFT(4, 180),
        LEFT_TOP(5, 90),
        RIGHT_TOP(6, 90),
        RIGHT_BOTTOM(7, 270),
        LEFT_BOTTOM(8, 270);

        /**
         * Holds the numeric tag value, 1 to 8, that fromInt matches against.
         */
        public final int name;
        public final int degree;

        ExifOrientation (int name, int degree){
            this.name = name;
            this.degree = degree;
        }

        /**
         * Scans the eight constants in order; returns null for a null input or any value outside 1
         * to 8, while fromInt(6) gives RIGHT_TOP with 90 degrees.
         */
        public static ExifOrientation fromInt(Integer value) {
            if (value != null) {
                for (ExifOrientation pt : values()) {
                    if (pt.name == value) return pt;
                }
            }
            return null;
        }
    }

    public static final String[] exifTags =
        {"Software", "Artist", "DateTime",
            "DateTimeOriginal", "Orientation",
            "ImageLength", "ImageWidth",
            "XResolution", "YResolution",
            "UserComment", "Flash",
            "WhiteBalance", "Make",
            "Model", "FocalLength",
            "FNumber", "ApertureValue",
            "ExposureTime", "ISOSpeedRatings",
            "GPSLongitude", "GPSLatitude", "GPSAltitude",
            "GPSAltitudeRef", "GPSLatitudeRef", "GPSLongitudeRef"
        };
}
