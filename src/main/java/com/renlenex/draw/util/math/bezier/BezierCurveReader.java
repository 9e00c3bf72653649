/*
 * Rebuilds a BezierCurve from a stream laid out differently from BezierCurve.write. It consumes
 * every stored field in order because nothing marks where fields start. Only the points, the two
 * per-point handle lists and a trailing list of floats are kept.
 */
package com.renlenex.draw.util.math.bezier;

import android.graphics.PointF;

import com.renlenex.draw.util.FloatList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class BezierCurveReader {

    public static BezierCurve read(ObjectInputStream parcel) throws IOException {
        final BezierCurve curve = new BezierCurve();

        final int size = parcel.readInt();
        final List<PointF> plainPoints = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            plainPoints.add(new PointF(parcel.readFloat(), parcel.readFloat()));
        }
        // Skip values of the stored format that are not needed
        parcel.readFloat();
        parcel.readBoolean();
        new FloatList(parcel);
        // Holds handle1 per point and must have at least size entries, as index i is read for each
        // point; handle12 below does the same for handle2.
        FloatList handle1 = new FloatList(parcel);
        parcel.readInt();
        parcel.readInt();

        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();

        new FloatList(parcel);
        FloatList handle12 = new FloatList(parcel);
        parcel.readInt();
        parcel.readInt();

        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readFloat();

        if (size > 0) {
            final PointF point = plainPoints.get(0);
            curve.start(point.x, point.y, handle1.get(0), handle12.get(0));
            for (int i = 1; i < size; i++) {
                final PointF p = plainPoints.get(i);
                curve.addSmoothPoint(p.x, p.y, handle1.get(i), handle12.get(i));
            }
        }

        parcel.readBoolean();
        parcel.readBoolean();

        try {
            // Unchecked cast; if the class cannot be resolved, the error is printed and the curve
            // gets no values.
            final List<Float> values = (List<Float>) parcel.readObject();
            for (float value : values) curve.addValue(value);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Offset and error bounds do not come from the stream: they become 0, Float.MAX_VALUE and
        // the rebuilt stroke length.
        curve.setStartOffset(0);
        curve.setMinError(Float.MAX_VALUE);
        curve.setMaxError(curve.getLength());

        return curve;
    }
}
