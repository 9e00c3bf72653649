/*
 * Callbacks a control uses to report values, ranges and positions.
 */
package garteto.drawui;

public interface ValueListener {

    void onValueChanged(int value);

    void onRangeChanged(int lowerBound, int upperBound);

    boolean canHandle();

    void onPositionChanged(int x, int y);
}
