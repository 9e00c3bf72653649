/*
 * Mutable pair of integer width and height that can be passed through a Parcel and round-tripped
 * through a "width,height" string.
 */
package com.renlenex.draw.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Size implements Parcelable  {

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        public Size[] newArray(int size) {
            return new Size[size];
        }
    };

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected Size(Parcel in) {
        // Reads width and then height, the same order in which writeToParcel writes them.
        width = in.readInt();
        height = in.readInt();
    }

    public Size() {
    }

    public String toCommaString() {
        // Size(640, 480) gives "640,480", the format that parseCommaString reads.
        return width + "," + height;
    }

    public void parseCommaString(final String commaString) {
        // Expects at least two comma-separated integers. A missing comma throws
        // ArrayIndexOutOfBoundsException, and spaces or non-digits throw NumberFormatException;
        // any extra parts are ignored.
        String[] vertexSplit = commaString.split(",");
        width = Integer.valueOf(vertexSplit[0]);
        height = Integer.valueOf(vertexSplit[1]);
    }

    public Size transposed() {
        return new Size(height, width);
    }

    public int maxSide() {
        return width > height ? width : height;
    }

    public int area() {
        // The product is an int, so very large sides can overflow.
        return width * height;
    }

    public boolean isZero() {
        // True only when both sides are zero; a 0x5 size is not zero.
        return width == 0 && height == 0;
    }

    public boolean isWider() {
        return width > height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        // Uses instanceof, so a subclass instance with the same sides also compares equal.
        if (obj instanceof Size) {
            Size size = (Size) obj;
            return width == size.width
                    && height == size.height;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }
}
