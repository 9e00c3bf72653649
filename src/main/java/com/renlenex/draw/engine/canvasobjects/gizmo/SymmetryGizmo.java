/*
 * Lets the user drag the symmetry centre held by a SymmetryGizmo2 model, one touch sequence at a
 * time. A down starts a drag only while the handle is visible and the touch is within its radius
 * of the centre on screen. Each move then sets the centre and rebuilds the mirrors. Up reports
 * whether the centre ended inside the canvas.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import garteto.resources.R;

/**
 * The handle at the centre of the symmetry: a touch on it drags the centre of the mirrors. Let go
 * outside the canvas, the symmetry is not kept.
 */
public class SymmetryGizmo {
    /** What a touch did: whether the gizmo took it, and whether the symmetry stays. */
    public static class Result {
        private final boolean consumed;
        private final boolean kept;

        Result(boolean consumed, boolean kept) {
            this.consumed = consumed;
            this.kept = kept;
        }

        public boolean isConsumed() {
            return consumed;
        }

        public boolean isKept() {
            return kept;
        }
    }

    private final SymmetryGizmo2 model;
    private final float touchRadius;
    private boolean visible = true;
    /**
     * True from a down on the handle until the next up, cancel or dispose.
     */
    private boolean dragging;

    private SymmetryGizmo(SymmetryGizmo2 model, float touchRadius) {
        this.model = model;
        this.touchRadius = touchRadius;
    }

    public static SymmetryGizmo create(Context context, SymmetryGizmo2 model) {
        return new SymmetryGizmo(model, context.getResources().getDimension(R.dimen.gizmo_handle_touch_radius));
    }

    public Result handleTouch(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                PointF center = new PointF(model.getCenter().x, model.getCenter().y);
                model.getBounds().imageToView(center);
                // Flips y against the bounds' height so the centre matches the event's
                // coordinates.
                center.y = model.getBounds().getHeight() - center.y;
                dragging = visible && Math.hypot(point.x - center.x, point.y - center.y) <= touchRadius;
                // A down never drops the symmetry; whether it is kept is decided only when the
                // touch ends.
                return new Result(dragging, true);
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Converts the touch to image coordinates and makes it the new centre, and the
                    // mirrors are rebuilt at once so drawing follows the move.
                    model.getBounds().viewToImage(point);
                    model.setCenter(point.x, point.y);
                    model.updateMirrors();
                }
                return new Result(dragging, true);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                PointF c = model.getCenter();
                // The symmetry is kept when the centre lies within 0..width and 0..height,
                // inclusive. On a 1000 by 800 canvas, (0, 0) is kept and (-1, 400) is not, and
                // this check runs even when no drag happened.
                return new Result(wasDragging, c.x >= 0 && c.y >= 0 && c.x <= model.getWidth() && c.y <= model.getHeight());
            default:
                return new Result(dragging, true);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Only stops a drag in progress; the model is left untouched.
     */
    public void dispose() {
        dragging = false;
    }
}
