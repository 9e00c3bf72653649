/*
 * Turns touch gestures into view transforms on a MatrixController: a one-finger drag pans, and a
 * two-finger gesture zooms and, past a threshold, rotates around the fingers' midpoint. When the
 * two fingers lift, a fast pinch-in animates back to a fitted view, and a near right-angle
 * rotation snaps to it. Touch y grows downward while the controller's y grows upward, so y values
 * are flipped against the controller height. Changes are reported through GestureCallback, both
 * directly and through the controller listener for animated changes.
 */
package garteto.viewport;

import android.content.Context;
import android.graphics.PointF;

import com.renlenex.draw.engine.gesture.MultiPointerGesture;
import com.renlenex.draw.engine.gesture.TwoFingerGesture;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Geom;
import garteto.canvas.LayerStack;

public class GestureTransformHandler implements MultiPointerGesture.MultiPointerListener,
        TwoFingerGesture.TwoFingerListener {
    private MatrixController controller;
    private DrawingView view;
    private LayerStack pivot;
    private Context context;

    /**
     * Last pan position; onMove applies only the delta since the previous event.
     */
    private PointF lastPoint = new PointF();
    /**
     * Finger positions from the previous two-finger event, so each move applies an incremental
     * scale and rotation.
     */
    private PointF[] lastPoints = new PointF[2];
    /**
     * startDistance and startTime are taken at two-finger start so onEnd can measure pinch speed.
     */
    private float startDistance;
    private long startTime;

    private float startAngle;
    /**
     * Reset on every two-finger start. Once set, it stays true for the rest of the gesture.
     */
    private boolean rotating;

    GestureCallback callback;

    public GestureTransformHandler(DrawingView view, LayerStack pivot, MatrixController
            controller) {
        this.context = view.getContext();
        this.pivot = pivot;
        this.controller = controller;
        this.view = view;

        // The callback field is read when a change fires, so a callback set later still receives
        // animation updates.
        this.controller.setListener(new MatrixController.TransformListener() {
            @Override
            public void onTransformChanged(MatrixController controller) {
                if (callback != null) {
                    callback.onChanged();
                }
            }
        });

        lastPoints[0] = new PointF();
        lastPoints[1] = new PointF();
    }

    public void setCallback(GestureCallback callback) {
        this.callback = callback;
    }

    public void setViewSize(int width, int height) {
        controller.fitToRect(width, height);
    }

    public float getScale() {
        return controller.getScale();
    }

    @Override
    public void onStart(PointF point) {
        lastPoint.set(point);
    }

    @Override
    public void onMove(PointF point) {
        // The y delta is negated for the controller's upward axis. For example, dragging 10 px
        // down calls translate(0, -10).
        controller.translate(point.x - lastPoint.x, -(point.y - lastPoint.y));
        lastPoint.set(point);

        if (callback != null) {
            callback.onChanged();
        }
    }

    @Override
    public void onEnd() {
        lastPoint.set(0, 0);
    }

    @Override
    public void onStart(PointF p, PointF q) {
        lastPoints[0].set(p);
        lastPoints[1].set(q);

        startDistance = Geom.distanceBetween(p, q);
        this.startTime = System.currentTimeMillis();

        this.startAngle = (float) Math.atan2(p.y - q.y, p.x - q.x);
        this.rotating = false;
    }

    @Override
    public void onMove(PointF p, PointF q) {
        float lastDistance = Geom.distanceBetween(lastPoints[0], lastPoints[1]);
        float distance = Geom.distanceBetween(p, q);
        double lastAngle = Math.atan2(lastPoints[0].y - lastPoints[1].y, lastPoints[0].x -
                lastPoints[1].x);
        double angle = Math.atan2(p.y - q.y, p.x - q.x);

        float px = (p.x + q.x) / 2;
        float py = (p.y + q.y) / 2;

        // A zero previous distance is treated as 1 so the division cannot fail. Fingers moving
        // from 100 to 120 px apart give a factor of 1.2.
        float scaleFactor = distance / (lastDistance == 0 ? 1 : lastDistance);

        float totalScale = controller.getScale() * scaleFactor;

        // Keep the total zoom between 0.1 and 30
        if (totalScale > 30) {
            // For example, at scale 25 a factor of 1.5 would reach 37.5, so the factor becomes 1.2
            // and the zoom lands exactly at 30.
            scaleFactor = 30 / controller.getScale();
        } else if (totalScale < 0.1f) {
            scaleFactor = 0.1f / controller.getScale();
        }

        float da = (float) Math.toDegrees(lastAngle - angle);

        controller.scale(scaleFactor, px, controller.getHeight() - py);

        // Rotation only starts once the fingers have turned at least 10 degrees
        if (Math.abs(Math.IEEEremainder(Math.toDegrees(angle - startAngle), 360)) >= 10) {
            rotating = true;
        }

        if (rotating) {
            // Only the incremental angle is applied, so the turn made before the threshold was
            // crossed is never applied.
            controller.rotate(da, px, controller.getHeight() - py);
        }

        notifyCallback();

        lastPoints[0].set(p);
        lastPoints[1].set(q);
    }

    @Override
    public void onEnd(PointF p, PointF q) {
        float distance = Geom.distanceBetween(p, q);
        long time = System.currentTimeMillis() - startTime;

        // Keeps the speed division below from dividing by zero.
        time = Math.max(time, 1);

        float rotation = controller.getRotation();

        // Converts the angle into an offset from the nearest multiple of 90 in (-45, 45]. For
        // example, rotation 268 gives 88 and then -2, so rotation - dr = 270.
        float dr = rotation % 90;

        if (dr > 45) {
            dr -= 90;
        }

        boolean animating = false;

        // A fast pinch-in snaps the layers back to fit the view
        if (distance < startDistance && (startDistance - distance) / (time * context
                .getResources().getDisplayMetrics().density) >= 1.14f) {
            // Fits the layers at the nearest right-angle rotation over 300 ms.
            controller.animateFitRotation(pivot.getWidth(), pivot.getHeight(), rotation - dr, 300);
            animating = true;
        }

        // Otherwise snap a nearly right-angled rotation to the nearest multiple of 90 degrees
        if (rotating && !animating && Math.abs(dr) <= 10) {
            float px = (p.x + q.x) / 2;
            float py = (p.y + q.y) / 2;

            // Turns by the remaining offset around the final midpoint. For example, dr = -2
            // rotates by 2 degrees.
            controller.animateRotation(-dr, px, controller.getHeight() - py, 300);
        }
    }

    @Override
    public void onReset() {
        notifyReset();
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onChanged();
        }
    }

    private void notifyReset() {
        if (callback != null) {
            callback.onReset();
        }
    }

    /**
     * onChanged fires after each pan or pinch step and on every controller change, such as each
     * animation frame. onReset fires when the gesture reports a reset.
     */
    public interface GestureCallback {
        void onChanged();

        void onReset();
    }
}
