/*
 * Holds translation, scale and rotation for one canvas item and builds an android.graphics Matrix
 * from them for mapping points to and from the item's local space. Setters change only the fields,
 * and only buildMatrix updates the matrix. So buildMatrix must run after a change before
 * transformPoint, inverseTransformPoint or getInverseMatrix reflect it. As a Parcelable, it writes
 * the five values and then its two scratch arrays in a fixed order.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class ItemTransform implements Parcelable {
    public static final Creator<ItemTransform> CREATOR = new Creator<ItemTransform>() {
        @Override
        public ItemTransform createFromParcel(Parcel in) {
            return new ItemTransform(in);
        }

        @Override
        public ItemTransform[] newArray(int size) {
            return new ItemTransform[size];
        }
    };
    private float[] auxPoints;
    private Matrix inverseMatrix;
    /**
     * Two-element scratch buffer shared by both point-mapping methods, so calls on one instance
     * must not overlap.
     */
    private float[] mappedPoints;
    private Matrix matrix;
    private float rotation;
    private float scaleX;
    private float scaleY;
    private float translateX;
    private float translateY;

    public ItemTransform() {
        // Identity transform: no translation, no rotation, unit scale.
        this(0.0f, 0.0f, 1.0f, 1.0f, 0.0f);
    }

    public ItemTransform(float translateX, float translateY, float scaleX, float scaleY, float rotation) {
        this.mappedPoints = new float[2];
        this.auxPoints = new float[2];
        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        setTranslate(translateX, translateY);
        setScale(scaleX, scaleY);
        setRotation(rotation);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; the matrix stays unset until
     * buildMatrix is called.
     */
    protected ItemTransform(Parcel in) {
        this.mappedPoints = new float[2];
        this.auxPoints = new float[2];
        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.translateX = in.readFloat();
        this.translateY = in.readFloat();
        this.scaleX = in.readFloat();
        this.scaleY = in.readFloat();
        this.rotation = in.readFloat();
        this.mappedPoints = in.createFloatArray();
        this.auxPoints = in.createFloatArray();
    }

    /**
     * Scales about the origin, then rotates by degrees, then translates. With scale 2, rotation 90
     * and translation (10, 0), local point (1, 0) becomes (2, 0), then (0, 2), then (10, 2).
     */
    public Matrix buildMatrix() {
        this.matrix.setScale(this.scaleX, this.scaleY);
        this.matrix.postRotate(this.rotation);
        this.matrix.postTranslate(this.translateX, this.translateY);
        return this.matrix;
    }

    /**
     * Inverts the matrix as last built. If it cannot be inverted, as with a zero scale,
     * Matrix.invert leaves the previous inverse in place.
     */
    public Matrix getInverseMatrix() {
        this.matrix.invert(this.inverseMatrix);
        return this.inverseMatrix;
    }

    public final void transformPoint(PointF src) {
        this.mappedPoints[0] = src.x;
        this.mappedPoints[1] = src.y;
        this.matrix.mapPoints(this.mappedPoints);
        src.set(this.mappedPoints[0], this.mappedPoints[1]);
    }

    public void inverseTransformPoint(PointF src) {
        this.mappedPoints[0] = src.x;
        this.mappedPoints[1] = src.y;
        getInverseMatrix().mapPoints(this.mappedPoints);
        src.set(this.mappedPoints[0], this.mappedPoints[1]);
    }

    public void copyFrom(ItemTransform transform) {
        setTranslate(transform.getTranslateX(), transform.getTranslateY());
        setScale(transform.getScaleX(), transform.getScaleY());
        setRotation(transform.getRotation());
    }

    public float getTranslateX() {
        return this.translateX;
    }

    public float getTranslateY() {
        return this.translateY;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setTranslate(float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public void translate(float x, float y) {
        this.translateX += x;
        this.translateY += y;
    }

    /**
     * Multiplies the current scale, while setScale replaces it.
     */
    public void scale(float x, float y) {
        this.scaleX *= x;
        this.scaleY *= y;
    }

    public float getRotation() {
        return this.rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Adds to the current angle in degrees, while setRotation replaces it.
     */
    public void rotate(float rotation) {
        this.rotation += rotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.translateX);
        dest.writeFloat(this.translateY);
        dest.writeFloat(this.scaleX);
        dest.writeFloat(this.scaleY);
        dest.writeFloat(this.rotation);
        dest.writeFloatArray(this.mappedPoints);
        dest.writeFloatArray(this.auxPoints);
    }
}
