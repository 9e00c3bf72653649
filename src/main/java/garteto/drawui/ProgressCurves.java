package garteto.drawui;

import android.widget.SeekBar;

import garteto.property.FloatRangeProperty;

/**
 * Piecewise-linear mapping between slider track fraction and control value, both nominally 0-1.
 * The first 50% of the track covers only the lowest 25% of values, which gives finer control at
 * the low end.
 */
public class ProgressCurves {

    /**
     * One piece of a curve, covering start to start + span.
     */
    private static class CurveSegment {
        final float start;    // The value in the domain
        final float span;     // The length of the domain

        CurveSegment(float start, float span) {
            this.start = start;
            this.span = span;
        }
    }

    // The domain of forwardSegments should match the range of inverseSegments and vice-versa.
    // Each array should have an entry at index 0 which is 0
    private static final CurveSegment[] forwardSegments = {
            new CurveSegment(0.0f,  0.3f),       // 0 to 30% track length => 0 to 10% of value
            new CurveSegment(0.3f,  0.2f),       // 30% to 50% of track length => 10% to 25% of value
            new CurveSegment(0.5f,  0.3f),       // 50% to 80% of track length => 25% to 50% of value
            new CurveSegment(0.8f,  0.2f)        // 80% to 100% of track length => 50% to 100% of value
    };

    /**
     * Entry i here is the image of forwardSegments[i], so both arrays must keep the same length
     * and segment order.
     */
    private static final CurveSegment[] inverseSegments = {
            new CurveSegment(0.0f,  0.1f),       // 0 to 10% of value => 0 to 30% of track length
            new CurveSegment(0.1f,  0.15f),      // 10% to 25% of value => 30% to 50% of track length
            new CurveSegment(0.25f, 0.25f),      // 25% to 50% of value => 50% to 80% of track length
            new CurveSegment(0.5f,  0.5f)        // 50% to 100% of value => 80% to 100% of track length
    };

    // Forward curve - maps track progress onto the actual control value
    public static float applyCurve(float progressFraction) {
        // Find the segment this is in
        int n = forwardSegments.length - 1;

        while ((n >= 0) && !(progressFraction >= forwardSegments[n].start)) n--;
        // The search picks the last segment whose start is <= the input. Negative or NaN input
        // matches none and lands in segment 0, so negatives extrapolate below 0. Example: 0.4 is
        // in segment 1 and gives 0.1 + (0.1 / 0.2) * 0.15 = 0.175. Input above 1 extrapolates on
        // the last segment: 1.2 gives 1.5.
        if (n < 0) n = 0; // Shouldn't happen because element 0 has domain starting with 0

        // Fit its value into the associated inverse segment
        return inverseSegments[n].start
                + (progressFraction - forwardSegments[n].start)
                / forwardSegments[n].span
                * inverseSegments[n].span;
    }

    // Inverse curve - maps control value onto the track progress
    public static float reverseCurve(float value) {
        // Find the segment this is in
        int n = inverseSegments.length - 1;

        while ((n >= 0) && !(value >= inverseSegments[n].start)) n--;
        // Example: 0.175 is in inverse segment 1 and maps back to 0.3 + (0.075 / 0.15) * 0.2 =
        // 0.4, undoing applyCurve.
        if (n < 0) n = 0; // Shouldn't happen because element 0 has domain starting with 0

        // Fit its value into the associated forward segment
        return forwardSegments[n].start
                + (value - inverseSegments[n].start)
                / inverseSegments[n].span
                * forwardSegments[n].span;
    }

    /**
     * Sets the progress of a slider based on a FloatRangeProperty using a nonlinear inverse curve.
     * The curve defines the progress position for each value so that steeper parts of the value
     * map to shallower parts of the progress
     *
     * @param seekBar SeekBar defining the slider
     * @param property Property defining the value range (0-1) for this slider
     */
    public static void setCurvedProgress(SeekBar seekBar, FloatRangeProperty property) {
        // The int cast truncates. With a max of 100, a curved fraction of 0.999 gives progress 99,
        // so a round trip can land one step low.
        seekBar.setProgress((int)(reverseCurve(property.interpolate(0.0f, 1.0f))
                * seekBar.getMax()));
    }

    /**
     * Sets the progress of a slider based on a FloatRangeProperty using a linear curve.
     * This is used for sliders that do not need the shallowing curve defined by
     * {@link #setCurvedProgress(SeekBar, FloatRangeProperty)}
     *
     * @param seekBar SeekBar defining the slider
     * @param property Property defining the value range (0-1) for this slider
     */
    public static void setLinearProgress(SeekBar seekBar, FloatRangeProperty property) {
        seekBar.setProgress((int)(property.interpolate(0.0f, 1.0f)
                * seekBar.getMax()));
    }

    /**
     * Sets the value range (0-1) of a FloatRangeProperty based on a slider progress using a
     * non-linear forward curve. The curve defines the value for each progress position so that
     * a changing progress has the sensitivity defined by the curve
     *
     * @param seekBar SeekBar defining the progress position of the slider
     * @param property Property defining the value range (0-1) for this slider
     */
    public static void setCurvedValue(SeekBar seekBar, FloatRangeProperty property) {
        // The division is in float. A getMax() of 0 therefore yields NaN or infinity instead of
        // throwing, and that value is passed through applyCurve.
        property.setValueFromRange(applyCurve((float)seekBar.getProgress()
                / seekBar.getMax()), 0.0f, 1.0f);
    }

    /**
     * Sets the value range (0-1) of a FloatRangeProperty based on a slider progress using a linear forward curve.
     * This is used for sliders that do not need the sensitivity in the curve defined by
     * {@link #setCurvedValue(SeekBar, FloatRangeProperty)}
     *
     * @param seekBar SeekBar defining the progress position of the slider
     * @param property Property defining the value range (0-1) for this slider
     */
    public static void setLinearValue(SeekBar seekBar, FloatRangeProperty property) {
        property.setValueFromRange((float)seekBar.getProgress()
                / seekBar.getMax(), 0.0f, 1.0f);
    }
}
