/*
 * Keeps a pending transform matrix for the current layer, built from one-finger drags (translate),
 * two-finger gestures (scale and rotate about the fingers' midpoint), and animated flips and
 * quarter turns. Gesture points go from view to image coordinates through settings. Every change,
 * including each animation frame, ends in the listener's onChanged, so setListener must be called
 * before any gesture or animation. getTransformMatrix bakes the matrix into the layer's pixels and
 * resets it, while onLayerUpdated redraws an old layer through it into a new one.
 */
package garteto.tools;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.EngineTool;
import com.renlenex.draw.engine.gesture.MultiPointerGesture;
import com.renlenex.draw.engine.gesture.TwoFingerGesture;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.MatrixEvaluator;
import com.renlenex.draw.util.math.Transform;
import com.renlenex.draw.util.math.Vector2;

import garteto.viewport.MatrixController;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.texture.GlTexture;
import garteto.canvas.LayerStack;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;

/**
 * Class responsible for transforming operations on {@link BitmapLayer} like scale, rotate, move.
 */
public class TransformTool extends EngineTool implements MultiPointerGesture.MultiPointerListener,
                                                         TwoFingerGesture.TwoFingerListener {
    public interface TransformListener {
        void onChanged();
    }

    private TransformListener listener;
    private Transform transform;
    /**
     * View-space point of the previous one-finger event; each move translates by the distance from
     * it.
     */
    private PointF downPoint = new PointF();
    /**
     * Finger positions from the previous two-finger event, which serve as the baseline for the
     * next scale and angle change.
     */
    private PointF[] pointerPoints = new PointF[2];
    private Vector2 pivot = new Vector2();
    /**
     * Reused buffer for mapping the layer center through the matrix in animateRotation.
     */
    private float[] mapBuffer = new float[2];

    private PointF currentPoint = new PointF();
    private PointF previousPoint = new PointF();

    /**
     * The running flip or rotation animation; new flip or rotation requests are ignored while it
     * runs.
     */
    private ValueAnimator animator;

    /**
     * Reused start and end matrices that are handed to the animator.
     */
    private Matrix startMatrix = new Matrix();
    private Matrix endMatrix = new Matrix();

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    public TransformTool(LayerStack engine, DrawingView drawingView, MatrixController controller) {
        super(engine, drawingView, controller);
        pointerPoints[0] = new PointF();
        pointerPoints[1] = new PointF();

        transform = new Transform();
    }

    @Override
    public void onLayerUpdated(BitmapLayer oldLayer, BitmapLayer newLayer) {
        // This runs only when both layers have valid bitmap handles. The new layer takes the old
        // one's opacity, blend mode and visibility, its texture is bound and cleared to
        // transparent, and the old texture is then drawn into it through the pending transform at
        // full opacity.
        if (oldLayer != null && oldLayer.getBitmapHandle().isValid()
                && newLayer != null && newLayer.getBitmapHandle().isValid()) {

            newLayer.setOpacity(oldLayer.getOpacity());
            newLayer.setBlendMode(oldLayer.getBlendMode());
            newLayer.setVisible(oldLayer.isVisible());

            ThreadContexts.getFramebufferState().attachTexture(newLayer.getBitmapHandle());
            GlWrapper.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GlWrapper.clear(GL_COLOR_BUFFER_BIT);
            ThreadContexts.getStateHolder().drawLayerWithTransform(oldLayer.getBitmapHandle(),
                    1.0f, BlendMode.NONE, transform, newLayer.getBitmapHandle());
        }
    }

    public void onCancel() {

    }

    @Override
    public void onStart(PointF point) {
        downPoint.set(point);
    }

    @Override
    public void onMove(PointF point) {
        currentPoint.set(point);
        previousPoint.set(downPoint);

        // Both points are converted to image space before subtracting, so the shift follows the
        // canvas under the finger; for example, image points (10, 10) then (14, 7) post a
        // translation of (4, -3).
        settings.viewToImage(currentPoint);
        settings.viewToImage(previousPoint);

        float dx = currentPoint.x - previousPoint.x;
        float dy = currentPoint.y - previousPoint.y;

        transform.getMatrix().postTranslate(dx, dy);

        // Storing the raw view point makes each move add only the increment since the last event.
        downPoint.set(point);

        listener.onChanged();
    }

    @Override
    public void onEnd() {
        downPoint.set(0f, 0f);
    }

    @Override
    public void onStart(PointF p1, PointF p2) {
        pointerPoints[0].set(p1);
        pointerPoints[1].set(p2);
    }

    @Override
    public void onMove(PointF p1, PointF p2) {
        // Scale and angle are measured against the previous event's finger positions, which are
        // then replaced, so each call applies only the change since then.
        float startDistance = Geom.distanceBetween(pointerPoints[0], pointerPoints[1]);
        float distance = Geom.distanceBetween(p1, p2);

        double startAngle = Math.atan2(pointerPoints[0].y - pointerPoints[1].y, pointerPoints[0].x - pointerPoints[1].x);
        double angle = Math.atan2(p1.y - p2.y, p1.x - p2.x);

        float centerX = (p1.x + p2.x) / 2;
        float centerY = (p1.y + p2.y) / 2;

        // A zero starting distance is treated as 1 to avoid dividing by zero.
        float factor = distance / (startDistance == 0.0f ? 1.0f : startDistance);

        pivot.set(centerX, centerY);

        settings.viewToImageVector(pivot);

        float newScale = transform.getScale() * factor;

        // The total scale is held within 0.1 to 30 by adjusting the factor: at scale 25, a factor
        // of 1.5 would give 37.5, so the factor becomes 30 / 25 = 1.2.
        if (newScale < 0.1f) {
            factor = 0.1f / transform.getScale();
        } else if (newScale > 30.0f) {
            factor = 30.0f / transform.getScale();
        }

        transform.getMatrix().postScale(factor, factor, pivot.x, pivot.y);
        // Rotates by the drop in the angle of the line between the fingers, in degrees, about the
        // same pivot as the scale.
        transform.getMatrix().postRotate((float)Math.toDegrees(startAngle - angle), pivot.x, pivot.y);

        pointerPoints[0].set(p1);
        pointerPoints[1].set(p2);

        listener.onChanged();
    }

    @Override
    public void onEnd(PointF p1, PointF p2) {

    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onReset() {

    }

    public void flipHorizontal() {
        if (animator != null && animator.isRunning()) return;

        startMatrix.set(transform.getMatrix());
        endMatrix.set(transform.getMatrix());
        // preScale mirrors in the layer's own coordinates, about its untransformed center, before
        // the existing transform applies.
        endMatrix.preScale(-1.0f, 1.0f, context.getWidth() / 2f, context.getHeight() / 2f);

        animateMatrix(startMatrix, endMatrix);
    }

    public void flipVertical() {
        if (animator != null && animator.isRunning()) return;

        startMatrix.set(transform.getMatrix());
        endMatrix.set(transform.getMatrix());
        endMatrix.preScale(1.0f, -1.0f, context.getWidth() / 2f, context.getHeight() / 2f);

        animateMatrix(startMatrix, endMatrix);
    }

    public void rotateLeft() {
        animateRotation(-90);
    }

    public void rotateRight() {
        animateRotation(90);
    }

    private void animateRotation(float angle) {
        if (animator != null && animator.isRunning()) return;

        startMatrix.set(transform.getMatrix());
        endMatrix.set(transform.getMatrix());

        mapBuffer[0] = context.getWidth() / 2f;
        mapBuffer[1] = context.getHeight() / 2f;

        // The layer center is mapped through the current matrix, and postRotate turns about that
        // mapped point, so the layer rotates about where its center currently lies.
        endMatrix.mapPoints(mapBuffer);
        endMatrix.postRotate(angle, mapBuffer[0], mapBuffer[1]);

        animateMatrix(startMatrix, endMatrix);
    }

    /**
     * Draws the current layer through the transform into a temporary texture of the layer's size,
     * copies it back into the layer, and frees the temporary texture. The matrix is copied before
     * it is reset to identity, so the caller gets the applied transform and later gestures start
     * fresh.
     */
    public Matrix getTransformMatrix() {
        GlTexture textureBuffer = GlTexture.fromSize(context.getSize());

        ThreadContexts.getStateHolder().drawLayerWithTransform(context.getCurrentLayer().getBitmapHandle(), 1.0f, BlendMode.NONE,
                transform, textureBuffer);
        ThreadContexts.getStateHolder().drawLayer(textureBuffer, 1.0f, BlendMode.NONE,
                context.getCurrentLayer().getBitmapHandle());

        textureBuffer.release();

        Matrix matrix = new Matrix(transform.getMatrix());
        transform.getMatrix().reset();
        return matrix;
    }

    private void animateMatrix(Matrix from, Matrix to) {
        // MatrixEvaluator interpolates between the two matrices over 300 ms, and each frame
        // replaces the transform and notifies the listener.
        animator = ValueAnimator.ofObject(new MatrixEvaluator(), from, to);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Matrix matrix = (Matrix)animation.getAnimatedValue();
                applyMatrix(matrix);
            }
        });
        animator.start();
    }

    private void applyMatrix(Matrix matrix) {
        transform.setMatrix(matrix);
        listener.onChanged();
    }

}
