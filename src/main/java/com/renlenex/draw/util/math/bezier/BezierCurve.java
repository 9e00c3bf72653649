/*
 * Builds a stroke from points that each carry two extra values, handle1 and handle2, kept as three
 * native-backed paths: curvePath holds the 2D shape, while xPath and yPath map cumulative arc
 * length to handle1 and handle2 so either can be looked up at any distance along the stroke.
 * Callers begin with start and then append with addSmoothPoint or addPoint. Each accepted point is
 * also logged as four floats in xValues, which write saves and the stream constructor replays.
 */
package com.renlenex.draw.util.math.bezier;

import android.graphics.PointF;

import com.renlenex.draw.util.FloatList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BezierCurve {

    private final Path curvePath = new Path();
    private final Path xPath = new Path();
    private final Path yPath = new Path();

    /**
     * Despite its name, logs every accepted point as x, y, handle1, handle2.
     */
    private FloatList xValues = new FloatList();
    private FloatList yValues = new FloatList();

    private PointF lastPoint = new PointF();
    private float lastHandle1;
    private float lastHandle2;
    private float lastLength = 0f;
    private float startOffset = 0;
    private float minError = Float.MAX_VALUE;
    private float maxError;
    /**
     * Not written by write, so it is 0 again after a stream round trip.
     */
    private float offset;

    public BezierCurve() {}

    /**
     * Reads in write's order: point log, yValues, startOffset, minError, maxError. xValues starts
     * empty because the replay below appends the points again.
     */
    public BezierCurve(ObjectInputStream stream) throws IOException {
        FloatList points = new FloatList(stream);
        xValues = new FloatList();
        yValues = new FloatList(stream);

        startOffset = stream.readFloat();
        minError = stream.readFloat();
        maxError = stream.readFloat();

        // Points are stored as groups of four values: x, y, handle1, handle2
        if (points.size() >= 4) {
            start(points.get(0), points.get(1), points.get(2), points.get(3));
            // Group 0 went to start, and integer division drops a trailing partial group.
            for (int i = 1; i < points.size()/4; i++) {
                addSmoothPoint(points.get(i * 4), points.get(i * 4 + 1), points.get(i * 4 + 2), points.get(i * 4 + 3));
            }
        }
    }

    public void write(ObjectOutputStream stream) throws IOException {
        xValues.write(stream);
        yValues.write(stream);

        stream.writeFloat(startOffset);
        stream.writeFloat(minError);
        stream.writeFloat(maxError);
    }

    /**
     * Must come first: it places all three paths at their first point, with the handle paths
     * starting at arc length 0.
     */
    public void start(float x, float y, float handle1, float handle2) {
        curvePath.moveTo(x, y);
        xPath.moveTo(0, handle1);
        yPath.moveTo(0, handle2);
        lastPoint.set(x, y);
        lastLength = 0;
        lastHandle1 = handle1;
        lastHandle2 = handle2;

        xValues.add(x);
        xValues.add(y);
        xValues.add(handle1);
        xValues.add(handle2);
    }

    /**
     * Ends each segment at the midpoint between the previous and new point, with the previous
     * point as control. After start at (0,0), adding (10,0) and then (10,10) reaches (5,0) and
     * then (10,5), bending around (10,0). A point equal to the last one is ignored.
     */
    public void addSmoothPoint(float x, float y, float handle1, float handle2) {
        if (x != lastPoint.x || y != lastPoint.y) {
            if (curvePath.isEmpty()) {
                curvePath.lineTo((lastPoint.x + x)/2, (lastPoint.y + y)/2);
                final float length = curvePath.getLength();

                xPath.lineTo(length, handle1);
                yPath.lineTo(length, handle2);

                lastPoint.set(x, y);
                lastLength = length;
                lastHandle1 = handle1;
                lastHandle2 = handle2;
            } else {
                curvePath.quadTo(lastPoint.x, lastPoint.y, (lastPoint.x + x) / 2, (lastPoint.y + y) / 2);
                final float length = curvePath.getLength();

                // The control lies halfway between the end points, so handle values change
                // linearly with length: from (0, 2) to (10, 4) the control is (5, 3) and the value
                // at length 5 is 3.
                xPath.quadTo((lastLength + length) / 2, (lastHandle1 + handle1) / 2, length, handle1);
                yPath.quadTo((lastLength + length) / 2, (lastHandle2 + handle2) / 2, length, handle2);

                lastPoint.set(x, y);
                lastLength = length;
                lastHandle1 = handle1;
                lastHandle2 = handle2;
            }

            xValues.add(x);
            xValues.add(y);
            xValues.add(handle1);
            xValues.add(handle2);
        }
    }

    /**
     * Like addSmoothPoint, but each segment ends exactly at the new point and repeated points are
     * kept.
     */
    public void addPoint(float x, float y, float handle1, float handle2) {
        if (curvePath.isEmpty()) {
            curvePath.lineTo(x, y);
            final float length = curvePath.getLength();

            xPath.lineTo(length, handle1);
            yPath.lineTo(length, handle2);

            lastPoint.set(x, y);
            lastLength = length;
            lastHandle1 = handle1;
            lastHandle2 = handle2;
        } else {
            curvePath.quadTo(lastPoint.x, lastPoint.y, x, y);
            final float length = curvePath.getLength();

            xPath.quadTo((lastLength + length) / 2, (lastHandle1 + handle1) / 2, length, handle1);
            yPath.quadTo((lastLength + length) / 2, (lastHandle2 + handle2) / 2, length, handle2);

            lastPoint.set(x, y);
            lastLength = length;
            lastHandle1 = handle1;
            lastHandle2 = handle2;
        }

        xValues.add(x);
        xValues.add(y);
        xValues.add(handle1);
        xValues.add(handle2);
    }

    public void computePositionAndTangent(float[] position, float[] tangent, float distance) {
        curvePath.computePositionAndTangentAtDistance(position, tangent, distance);
    }

    /**
     * Returns handle1, not an x coordinate, at the given arc length, reading xPath as a function
     * of its x axis.
     */
    public float getXAt(float position) {
        return xPath.computeYForX(position);
    }

    public float getYAt(float position) {
        return yPath.computeYForX(position);
    }

    public boolean isEmpty() {
        return curvePath.isEmpty();
    }

    public float getLength() {
        return curvePath.getLength();
    }

    public void addValue(float value) {
        yValues.add(value);
    }

    public FloatList getYValues() {
        return yValues;
    }

    public void setMaxError(float maxError) {
        this.maxError = maxError;
    }

    public float getMaxError() {
        return maxError;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setStartOffset(float startOffset) {
        this.startOffset = startOffset;
    }

    public float getStartOffset() {
        return startOffset;
    }

    public void setMinError(float minError) {
        this.minError = minError;
    }

    public float getMinError() {
        return minError;
    }
}
