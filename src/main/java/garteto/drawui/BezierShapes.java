/*
 * Builds two fixed guide curves whose points are fractions of the given size, so the same shape
 * scales to any canvas. Each one starts a curve, adds smooth points and ends with a plain
 * addPoint.
 */
package garteto.drawui;

import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.bezier.BezierCurve;

public class BezierShapes {

    /**
     * The first smooth point repeats the start point. Example: for a 1000×800 size the curve
     * starts at (150, 128) and ends at (870, 320).
     */
    public static BezierCurve createFirstBezierPath(Size size) {
        float w = size.width;
        float h = size.height;
        BezierCurve bezierCurve = new BezierCurve();
        bezierCurve.start(0.15f * w, 0.16f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.15f * w, 0.16f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.14f * w, 0.4f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.35f * w, 0.77f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.5f * w, 0.84f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.58f * w, 0.66f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.51f * w, 0.37f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.54f * w, 0.24f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.72f * w, 0.37f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.81f * w, 0.44f * h, 1f, 1f);
        bezierCurve.addPoint(0.87f * w, 0.4f * h, 1f, 1f);
        return bezierCurve;
    }

    /**
     * A shorter curve from the left edge at half height to (0.87w, 0.5h), with two smooth points
     * between.
     */
    public static BezierCurve createSecondBezierPath(Size size) {
        float w = size.width;
        float h = size.height;
        BezierCurve bezierCurve = new BezierCurve();
        bezierCurve.start(0f * w, 0.5f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.15f * w, 0.16f * h, 1f, 1f);
        bezierCurve.addSmoothPoint(0.65f * w, 0.86f * h, 1f, 1f);
        bezierCurve.addPoint(0.87f * w, 0.5f * h, 1f, 1f);
        return bezierCurve;
    }

}
