/*
 * Shows an indeterminate spinner: one bitmap, centered in the bounds, rotated in quarter-turn
 * steps. start() runs an animator from 0 to 90 degrees over 300 ms after a 500 ms delay, and each
 * frame writes the angle to offset and redraws. When a run ends, the quarter turn is added to
 * baseAngle and the same animator starts again, repeating the delay. stop() cancels the animator,
 * detaches its listeners and drops it.
 */
package garteto.drawable;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.hdsldjjf.hfskfs.R;

import android.animation.AnimatorListenerAdapter;

public class SpinnerDrawable extends Drawable implements ValueAnimator.AnimatorUpdateListener, Animatable {

    private Paint paint;

    private Bitmap spinnerBitmap;

    private float centerX;
    private float centerY;

    private float baseAngle;
    /**
     * offset is the progress within the current quarter turn and baseAngle is the total of
     * finished ones; draw rotates by their sum.
     */
    private float offset;

    private ValueAnimator animator;

    private boolean running;

    public SpinnerDrawable(Resources resources) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        spinnerBitmap = BitmapFactory.decodeResource(resources, R.drawable.indeterminate_progress_image);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // These are the rotation pivot, and both stay 0 until bounds are first set.
        centerX = bounds.centerX();
        centerY = bounds.centerY();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.rotate(baseAngle + offset, centerX, centerY);
        // Shifting by half the bitmap size centers the image on the pivot, so a 48px bitmap starts
        // 24px up and left of the center.
        canvas.translate(-spinnerBitmap.getWidth() / 2f, -spinnerBitmap.getHeight() / 2f);
        canvas.drawBitmap(spinnerBitmap, centerX, centerY, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return super.onStateChange(state);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return super.onLevelChange(level);
    }

    @Override
    public void start() {
        running = true;

        baseAngle = 0f;
        animator = ValueAnimator.ofFloat(0f, 90f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setStartDelay(500l);
        animator.setDuration(300l);
        // This replaces the decelerate interpolator set above, so each quarter turn moves at
        // constant speed.
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                baseAngle += 90f;
                // Resetting offset keeps a redraw before the next update from adding the finished
                // 90 degrees twice.
                offset = 0f;

                // Restarting the same animator repeats the delayed quarter turn; stop() sets this
                // field to null, which is what this check tests.
                if (animator != null) {
                    animator.start();
                }
            }
        });
        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public void stop() {
        running = false;

        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();

            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator was built with ofFloat, so the animated value is a boxed Float.
        offset = (float) valueAnimator.getAnimatedValue();
        invalidateSelf();
    }
}
