package com.renlenex.draw.util.math;

/**
 * How one symmetric copy of a stroke is drawn: the scale applied to each stamp, and how a stamp's
 * rotation maps (rotation * angleScale + angleShift, plus twice the mirror angle for mirrored
 * copies).
 */
public class MatrixTransform {
    public float scaleX;
    public float scaleY;
    public float angleScale;
    public float angleShift;
    public float rotationScale;
    public float rotationOffset;
    /** The mirror line's angle, set by setAngle. */
    public float rotationBias;
    public float size;

    public MatrixTransform(float scaleX, float angleShift, float scaleY, float angleScale) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.angleScale = angleScale;
        this.angleShift = angleShift;
        this.rotationScale = angleScale;
        this.rotationOffset = angleShift;
    }

    public MatrixTransform(float scaleX, float angleShift, float scaleY, float angleScale, float size) {
        this(scaleX, angleShift, scaleY, angleScale);
        this.size = size;
    }

    public void setAngle(float angle) {
        this.rotationBias = angle;
    }
}
