/*
 * Float rectangle with named left, bottom, right and top edges that can be passed through an
 * Android Parcel.
 */
package com.renlenex.draw.util;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class GLRectF implements Parcelable {

    public static final Parcelable.Creator<GLRectF> CREATOR = new Parcelable.Creator<GLRectF>() {
        public GLRectF createFromParcel(Parcel in) {
            final GLRectF r = new GLRectF();
            // Reads in the same left, bottom, right, top order that writeToParcel uses; changing
            // only one of the two orders corrupts the rectangle.
            r.left = in.readFloat();
            r.bottom = in.readFloat();
            r.right = in.readFloat();
            r.top = in.readFloat();
            return r;
        }

        public GLRectF[] newArray(int size) {
            return new GLRectF[size];
        }
    };

    



    public float left;
    public float bottom;
    public float right;
    public float top;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GLRectF rectF = (GLRectF) o;

        // Uses float ==, so +0 and -0 count as equal, and a NaN edge never matches another
        // instance.
        if (rectF.left != left) return false;
        if (rectF.bottom != bottom) return false;
        if (rectF.right != right) return false;
        return rectF.top == top;

    }

    @Override
    public int hashCode() {
        // Zero of either sign hashes to 0, which matches equals treating +0 and -0 alike. Other
        // values feed their float bits into the usual multiplier of 31.
        int result = (left != +0.0f ? Float.floatToIntBits(left) : 0);
        result = 31 * result + (bottom != +0.0f ? Float.floatToIntBits(bottom) : 0);
        result = 31 * result + (right != +0.0f ? Float.floatToIntBits(right) : 0);
        result = 31 * result + (top != +0.0f ? Float.floatToIntBits(top) : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the edges in field order: left, bottom, right, top.
        return "RectF(" + left + ", " + bottom + ", " + right + ", " + top + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(left);
        dest.writeFloat(bottom);
        dest.writeFloat(right);
        dest.writeFloat(top);
    }
}
