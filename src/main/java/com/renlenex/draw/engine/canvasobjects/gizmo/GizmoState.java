/*
 * Plain mutable holder of which transforms a gizmo allows (move, rotate, scale, flip and snap) and
 * which ShapeGizmo gesture type is current. The class does no checking and keeps no link between
 * fields: each is set and read on its own. All booleans start false, and the gesture type stays
 * null until setGestureType is called. Snap can be set here but has no getter in this class.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import com.renlenex.draw.engine.shape.ShapeGizmo;

public class GizmoState {

    private boolean moveEnabled;
    private boolean rotateEnabled;
    private boolean scaleEnabled;
    private boolean flipEnabled;
    private boolean snapEnabled;
    private ShapeGizmo.GestureType gestureType;

    public boolean isMoveEnabled() {
        return moveEnabled;
    }

    public void setMoveEnabled(boolean moveEnabled) {
        this.moveEnabled = moveEnabled;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setFlipEnabled(boolean flipEnabled) {
        this.flipEnabled = flipEnabled;
    }

    public boolean isFlipEnabled() {
        return flipEnabled;
    }

    public void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }

    public void setGestureType(ShapeGizmo.GestureType gestureType) {
        this.gestureType = gestureType;
    }

    public ShapeGizmo.GestureType getGestureType() {
        return gestureType;
    }
}
