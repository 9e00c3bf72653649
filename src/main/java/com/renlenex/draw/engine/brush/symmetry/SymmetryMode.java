/*
 * Enumerates four symmetry choices: horizontal, vertical, both combined, and kaleidoscope.
 */
package com.renlenex.draw.engine.brush.symmetry;

public enum SymmetryMode {
    HORIZONTAL,
    VERTICAL,
    VERTICAL_HORIZONTAL,
    KALEIDOSCOPE
}
