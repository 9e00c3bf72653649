/*
 * Exercises BezierCurve, a smoothed stroke whose handle values are interpolated by length, and
 * Path, which measures line and quadratic segments and clamps distances to its length. The
 * expected numbers come from plain geometry: a 3-4-5 triangle for the line, and the midpoint of a
 * symmetric parabola for the quad.
 */
package com.renlenex.draw.util.math.bezier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BezierCurveTest {
    @Test
    public void strokeCurveGivesLengthPointsTangentsAndHandles() {
        BezierCurve curve = new BezierCurve();
        // Besides the point (0,0), start takes the handle values 10 and 1 that getXAt and getYAt
        // later interpolate; a single point leaves the curve empty.
        curve.start(0, 0, 10, 1);
        assertTrue(curve.isEmpty());
        curve.addSmoothPoint(20, 0, 30, 0.5f);
        curve.addSmoothPoint(40, 0, 50, 0f);
        assertFalse(curve.isEmpty());
        // through the midpoints: a line to (10,0), then a curve to (30,0)
        assertEquals(30f, curve.getLength(), 0.01f);
        float[] position = new float[2];
        float[] tangent = new float[2];
        // Distance 25 along the straight 30-long path on the x axis lands at (25,0), with tangent
        // (1,0).
        curve.computePositionAndTangent(position, tangent, 25);
        assertEquals(25f, position[0], 0.01f);
        assertEquals(0f, position[1], 0.01f);
        assertEquals(1f, tangent[0], 0.001f);
        // handle values run along the length: 10 at 0, 30 at 10, 50 at 30
        assertEquals(20f, curve.getXAt(5), 0.01f);
        assertEquals(50f, curve.getXAt(30), 0.01f);
        // The y handle is 1 at length 0 and 0.5 at length 10, so length 5 gives 0.75, by the same
        // halfway rule that gives 20 for x.
        assertEquals(0.75f, curve.getYAt(5), 0.01f);
    }

    @Test
    public void pathMeasuresLinesAndCurvesAndClampsDistances() {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(30, 40);
        // The segment from (0,0) to (30,40) is a 3-4-5 triangle scaled by 10, so it is 50 long;
        // halfway, at 25, lies (15,20), and the unit tangent is (30/50, 40/50) = (0.6, 0.8).
        assertEquals(50f, path.getLength(), 0.001f);
        float[] position = new float[2];
        float[] tangent = new float[2];
        path.computePositionAndTangentAtDistance(position, tangent, 25);
        assertEquals(15f, position[0], 0.001f);
        assertEquals(20f, position[1], 0.001f);
        assertEquals(0.6f, tangent[0], 0.001f);
        assertEquals(0.8f, tangent[1], 0.001f);
        // A distance past the end, 80 against a length of 50, is clamped to the end point (30,40).
        path.computePositionAndTangentAtDistance(position, tangent, 80);
        assertEquals(30f, position[0], 0.001f);

        path.quadTo(80, 140, 130, 40);
        // a parabola arc of chord 100 and height 50 is about 147.9 long
        assertEquals(50f + 147.89f, path.getLength(), 0.2f);
        // The quad from (30,40) through control (80,140) to (130,40) is symmetric, so at t = 0.5
        // it is at x = 0.25*30 + 0.5*80 + 0.25*130 = 80 and y = 0.25*40 + 0.5*140 + 0.25*40 = 90,
        // its top 50 above the chord.
        assertEquals(90f, path.computeYForX(80), 0.5f);

        path.reset();
        // reset empties the path, and its length drops back to 0.
        assertTrue(path.isEmpty());
        assertEquals(0f, path.getLength(), 0f);
    }
}
