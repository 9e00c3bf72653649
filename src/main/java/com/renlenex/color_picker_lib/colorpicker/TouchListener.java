/*
 * A single callback that SaturationValueTriangleView fires when a press lands inside its triangle.
 */
package com.renlenex.color_picker_lib.colorpicker;

public interface TouchListener {
    void onTouchStart();
}
