/*
 * Turns single-pointer touch events into delete, turn-and-scale and move gestures on one canvas
 * item, and reports each step as a GizmoState. The gesture is chosen on down, from where the touch
 * lands relative to the item's corners on screen. Move events then apply changes measured in image
 * coordinates against the previous point. That point is kept between calls, so events must arrive
 * in order from down to up.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.engine.canvasobjects.CanvasObject;
import com.renlenex.draw.engine.canvasobjects.ItemTransform;

import garteto.resources.R;
import garteto.viewport.MatrixController;

/**
 * The handles of an imported image on the canvas: a touch on its top left corner deletes it, a drag
 * of its bottom right corner turns and scales it about its centre, a drag inside moves it; a
 * touch elsewhere leaves it. In the state it answers, scale-enabled means "delete the item",
 * move-enabled that the touch is the item's, rotate-enabled that the gizmo owns the gesture.
 */
public class ItemGizmo {
    /**
     * NONE means the touch is not the item's; DELETE is a down on the top-left corner; TURN is a
     * down on the bottom-right corner; DRAG is a down inside the item, or any live gesture after a
     * lift.
     */
    private enum Gesture { NONE, DELETE, TURN, DRAG }

    private final CanvasObject item;
    private final float touchRadius;
    /**
     * Image-space point of the previous event, used as the base for each move's change.
     */
    private final PointF last = new PointF();
    private Gesture gesture = Gesture.NONE;

    private ItemGizmo(CanvasObject item, float touchRadius) {
        this.item = item;
        this.touchRadius = touchRadius;
    }

    public static ItemGizmo create(MatrixController matrix, Context context, CanvasObject item) {
        // Handle hit radius in pixels, read once from resources; the matrix is not kept.
        return new ItemGizmo(item, context.getResources().getDimension(R.dimen.gizmo_handle_touch_radius));
    }

    public CanvasObject getItem() {
        return item;
    }

    public void reset() {
        gesture = Gesture.NONE;
    }

    public void rotate(int degrees) {
        item.getTransform().rotate(degrees);
    }

    public void flipHorizontal(MatrixController matrix) {
        item.getTransform().scale(-1, 1);
    }

    public void flipVertical(MatrixController matrix) {
        item.getTransform().scale(1, -1);
    }

    /** The screen position of the item's corner given by its signs (-1 or 1 on each axis). */
    private PointF corner(MatrixController matrix, float signX, float signY) {
        ItemTransform t = item.getTransform();
        // Corner in item space, measured from the item's centre: a 200 by 100 item with signs (-1,
        // -1) starts at (-100, -50).
        PointF p = new PointF(signX * item.getWidth() / 2f, signY * item.getHeight() / 2f);
        // The transform's matrix is rebuilt before use, so recent translate, rotate or scale calls
        // are included.
        t.buildMatrix();
        t.transformPoint(p);
        matrix.imageToView(p);
        // Flips y against the view height so the corner can be compared with the event's x and y.
        p.y = matrix.getHeight() - p.y;
        return p;
    }

    public GizmoState onTouchEvent(MotionEvent event, MatrixController matrix, boolean replayedDown) {
        PointF point = new PointF(event.getX(), event.getY());
        PointF world = new PointF(point.x, point.y);
        // Moves and hit tests work in image coordinates, while handle tests work in view
        // coordinates, so both forms are kept.
        matrix.viewToImage(world);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                PointF delete = corner(matrix, -1, -1);
                PointF turn = corner(matrix, 1, 1);
                // A replayed down cannot delete, and the delete corner wins over the turn corner
                // when both are within reach.
                if (!replayedDown && Math.hypot(point.x - delete.x, point.y - delete.y) <= touchRadius) {
                    gesture = Gesture.DELETE;
                } else if (Math.hypot(point.x - turn.x, point.y - turn.y) <= touchRadius) {
                    gesture = Gesture.TURN;
                } else {
                    // A replayed down always drags, so a resumed gesture keeps moving the item
                    // even when the touch is off its body.
                    gesture = replayedDown || item.hitTest(world.x, world.y) ? Gesture.DRAG : Gesture.NONE;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                ItemTransform t = item.getTransform();
                if (gesture == Gesture.DRAG) {
                    t.translate(world.x - last.x, world.y - last.y);
                } else if (gesture == Gesture.TURN) {
                    float cx = t.getTranslateX();
                    float cy = t.getTranslateY();
                    // Turning and scaling happen about the item's translation, taken as its
                    // centre. The change in angle between the last and current points is added,
                    // and the ratio of distances scales both axes: moving from 50 to 75 units away
                    // scales by 1.5.
                    double before = Math.atan2(last.y - cy, last.x - cx);
                    double after = Math.atan2(world.y - cy, world.x - cx);
                    t.rotate((float) Math.toDegrees(after - before));
                    float from = (float) Math.hypot(last.x - cx, last.y - cy);
                    float to = (float) Math.hypot(world.x - cx, world.y - cy);
                    // Skips a zero distance, which would divide by zero or scale the item to
                    // nothing.
                    if (from > 0 && to > 0) {
                        t.scale(to / from, to / from);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Delete survives the lift so the caller still sees it; any other live gesture
                // becomes a drag, so the state after up still says the gizmo owns the touch.
                if (gesture != Gesture.DELETE) {
                    gesture = gesture == Gesture.NONE ? Gesture.NONE : Gesture.DRAG;
                }
                break;
        }
        // Stored after every event, down included, so the first move measures from the touch-down
        // point.
        last.set(world);
        GizmoState state = new GizmoState();
        state.setScaleEnabled(gesture == Gesture.DELETE);
        state.setMoveEnabled(gesture != Gesture.NONE);
        state.setRotateEnabled(gesture == Gesture.DRAG || gesture == Gesture.TURN);
        return state;
    }
}
