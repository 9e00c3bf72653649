/*
 * Keeps the user's pan, zoom and rotation of the image inside the view as one matrix, and combines
 * it with a base matrix bounded to the view size. Gesture calls post-multiply translate, scale and
 * rotate directly and do not notify; fitToRect and the animations replace the matrix and notify
 * the listener. setSize must come before fitting, because fitting reads the stored view size. It
 * also converts points between view and image coordinates, flipping view y for the view-to-image
 * direction.
 */
package garteto.viewport;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.MatrixEvaluator;
import com.renlenex.draw.util.math.Vector2;
import com.renlenex.draw.util.math.Transform;

public class MatrixController {
    private DrawingView view;

    private int viewWidth;
    private int viewHeight;

    /**
     * baseMatrix only carries the view bounds from setSize; transformMatrix holds the user
     * transform; resultMatrix is scratch space for their product.
     */
    private final Transform baseMatrix;
    private final Transform transformMatrix;
    private final Transform resultMatrix;

    /**
     * Scratch arrays reused by every query and conversion; each call overwrites them.
     */
    private float[] pointBuffer = new float[2];
    private float[] rectBuffer = new float[4];

    private TransformListener listener;

    public MatrixController(DrawingView view) {
        this.view = view;
        baseMatrix = new Transform();
        transformMatrix = new Transform();
        resultMatrix = new Transform();
    }

    public MatrixController(DrawingView view, int width, int height) {
        this(view);

        setSize(width, height);
    }

    public void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        baseMatrix.setBounds(0, 0, viewWidth, viewHeight);
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a unit vector and measures its length, so translation cancels out and rotation does not
     * matter. A 2x zoom rotated 90° still returns 2.
     */
    public float getScale() {
        rectBuffer[0] = 0;
        rectBuffer[1] = 0;
        rectBuffer[2] = 1;
        rectBuffer[3] = 0;
        transformMatrix.getMatrix().mapPoints(rectBuffer);

        return Geom.distance(rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
    }

    public float getRotation() {
        rectBuffer[0] = 0;
        rectBuffer[1] = 0;
        rectBuffer[2] = 1;
        rectBuffer[3] = 1;
        transformMatrix.getMatrix().mapPoints(rectBuffer);

        // The unit diagonal lies at 45 degrees when there is no rotation
        float angle = (float) Math.toDegrees(Geom.angle(rectBuffer[0], rectBuffer[1],
                rectBuffer[2], rectBuffer[3])) - 45;
        // Wraps the angle into [0, 360); for example, -30 becomes 330.
        angle = (angle + 360) % 360;

        return angle;
    }

    public void fitToRect(float width, float height) {
        RectF imageRect = new RectF(0, 0, width, height);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        // CENTER scales uniformly to fit and centers the image, replacing any earlier rotation and
        // pan. A 2000x1000 image in a 1000x1000 view gets scale 0.5 and a 250 px vertical offset.
        transformMatrix.getMatrix().setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);

        notifyChanged();
    }

    void animateFitRotation(float width, float height, float rotation, long duration) {
        Matrix from = new Matrix(transformMatrix.getMatrix());
        Matrix to = new Matrix();

        RectF imageRect = new RectF(0, 0, width, height);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        Matrix rotateMatrix = new Matrix();
        // mapRect returns the bounding box of the counter-rotated view. At 90° a 1000x500 view
        // becomes a centered 500x1000 box, so the fitted image is then rotated back into the view.
        rotateMatrix.setRotate(-rotation, viewWidth / 2f, viewHeight / 2f);
        rotateMatrix.mapRect(viewRect);

        to.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        to.postRotate(rotation, viewWidth / 2f, viewHeight / 2f);

        animateMatrix(from, to, duration);
    }

    void animateRotation(float rotation, float px, float py, long duration) {
        Matrix from = new Matrix(transformMatrix.getMatrix());
        // The target is the current matrix turned further around the pivot, so pan and zoom are
        // kept.
        Matrix to = new Matrix(from);
        to.postRotate(rotation, px, py);

        animateMatrix(from, to, duration);
    }

    private void animateMatrix(final Matrix from, final Matrix to, long duration) {
        ValueAnimator animator = ValueAnimator.ofObject(new MatrixEvaluator(), from, to);
        animator.setDuration(duration);
        animator.start();
        // Each frame replaces the whole transform with the interpolated matrix, so any translate,
        // scale or rotate made during the animation is overwritten.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                transformMatrix.setMatrix((Matrix) valueAnimator.getAnimatedValue());
                notifyChanged();
            }
        });

    }

    public void translate(float x, float y) {
        // Post-multiplying applies the step in view coordinates after the existing transform. The
        // listener is not notified, so callers report the change themselves.
        transformMatrix.getMatrix().postTranslate(x, y);
    }

    public void scale(float scale, float px, float py) {
        transformMatrix.getMatrix().postScale(scale, scale, px, py);
    }

    public void rotate(float angle, float px, float py) {
        transformMatrix.getMatrix().postRotate(angle, px, py);
    }

    public int getWidth() {
        return viewWidth;
    }

    public int getHeight() {
        return viewHeight;
    }

    public void viewToImage(PointF point) {
        pointBuffer[0] = point.x;
        // View y is flipped before inverting, to match the controller's upward y axis.
        pointBuffer[1] = viewHeight - point.y;

        transformMatrix.getInverse().mapPoints(pointBuffer);
        point.set(pointBuffer[0], pointBuffer[1]);
    }

    public void viewToImageVector(Vector2 vector) {
        pointBuffer[0] = vector.x;
        pointBuffer[1] = viewHeight - vector.y;

        transformMatrix.getInverse().mapPoints(pointBuffer);
        vector.set(pointBuffer[0], pointBuffer[1]);
    }

    public void imageToView(PointF point) {
        pointBuffer[0] = point.x;
        pointBuffer[1] = point.y;

        transformMatrix.getMatrix().mapPoints(pointBuffer);
        point.set(pointBuffer[0], pointBuffer[1]);
    }

    public void viewRectToImage(RectF rect) {
        // mapRect yields the axis-aligned bounds, so under rotation the result is larger than the
        // visible area.
        transformMatrix.getInverse().mapRect(rect);
    }

    public float[] getTransformValues() {
        // setConcat(base, transform) maps points through the transform first and then through the
        // base matrix.
        resultMatrix.getMatrix().setConcat(baseMatrix.getMatrix(), transformMatrix.getMatrix());

        return resultMatrix.getValues();
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onTransformChanged(this);
        }
    }

    /**
     * Called by fitToRect and by every animation frame.
     */
    public interface TransformListener {
        void onTransformChanged(MatrixController controller);
    }
}
