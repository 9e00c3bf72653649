/*
 * A circular color swatch that draws the current color as a circle of a styled radius, an optional
 * shadow bitmap over it and, during a fill animation, a second circle in the incoming color. A
 * color can be set at once through setColor, changed gradually through
 * setColorWithInterpolationAnimation, which picks an animator by platform level, or replaced by a
 * growing circle through setColorWithFillAnimation. Every animation path ends in setColor, which
 * updates the shared paint and invalidates. The filling flag tells onDraw whether to paint the
 * fill circle.
 */
package com.renlenex.color_picker_lib.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.color_picker_lib.util.ColorConversions;
import com.renlenex.color_picker_lib.util.MathUtils;

import garteto.resources.AppResources;

/**
 * This is a View that shows the picked color.
 *
 */
public class PickedColorPreview extends View {

    int color = 0xFF000000;
    Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    float radius;

    Drawable shadow;
    Bitmap shadowBitmap;

    ValueAnimator interpolationAnimator;
    ValueAnimator colorAnimator;
    ValueAnimator fillAnimator;


    public PickedColorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStyle(Paint.Style.FILL);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppResources.styleable.PickedColorPreview, 0, 0);

        try {
            // Falls back to 16 pixels when the attribute is missing.
            radius = typedArray.getDimensionPixelSize(AppResources.styleable.PickedColorPreview_pickedColorPreviewRadius, 16);
            shadow = typedArray.getDrawable(AppResources.styleable.PickedColorPreview_shadow);
            // The shadow attribute must resolve to a BitmapDrawable, because any other drawable
            // type fails this cast; the bitmap is later drawn unscaled at the view's top-left
            // corner.
            if (shadow != null) shadowBitmap = ((BitmapDrawable) shadow).getBitmap();
        } finally {
            typedArray.recycle();
        }
        colorPaint.setColor(color);
        // These fraction animators are created once and reused, and each start replaces their
        // update listeners.
        interpolationAnimator = ValueAnimator.ofFloat(0f, 1f);
        interpolationAnimator.setDuration(300);
        fillAnimator = ValueAnimator.ofFloat(0f, 1f);
        fillAnimator.setDuration(300);
    }

    public void setColor(int color) {
        setColor(color, true);
    }

    /**
     * Set the new color as a picked color in the preview
     *
     * @param color       new color
     * @param invalidated if true than the canvas will be redrawn else no
     */
    public void setColor(int color, boolean invalidated) {
        this.color = color;
        colorPaint.setColor(this.color);
        if (invalidated) invalidate();
    }

    public int getColor() {
        return color;
    }

    float fillRadius;
    boolean filling;


    private void setColorWithInterpolationAnimationOldApi(final int color) {
        final int startColor = this.color;
        filling = false;
        // Clearing first keeps a single listener on the shared animator, so a restarted transition
        // does not also push colors from an earlier call; clearing filling above hides any fill
        // circle in progress.
        interpolationAnimator.removeAllUpdateListeners();
        interpolationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PickedColorPreview.this.setColor(ColorConversions.interpolateColor(startColor, color, (Float) animation.getAnimatedValue()));
            }
        });
        interpolationAnimator.start();
    }

    private void setColorWithInterpolationAnimationNewApi(final int color) {
        // ValueAnimator.ofArgb exists only from API 21, hence the check here as well as in the
        // public caller.
        if (Build.VERSION.SDK_INT >= 21) {
            final int startColor = this.color;
            filling = false;
            // Cancelling stops a running transition so two animators never write the color at
            // once; the new one starts from whatever color is current at this moment.
            if (colorAnimator != null) colorAnimator.cancel();
            colorAnimator = ValueAnimator.ofArgb(startColor, color);
            colorAnimator.setDuration(300);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    PickedColorPreview.this.setColor((Integer) animation.getAnimatedValue());
                }
            });
            colorAnimator.start();
        }
    }

    /**
     * Animates the color change from current color to destination.
     *
     * @param color new color
     */
    public void setColorWithInterpolationAnimation(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            setColorWithInterpolationAnimationNewApi(color);
        } else {
            setColorWithInterpolationAnimationOldApi(color);
        }
    }

    /**
     * Starts a scale animation that creates effect like "filling" the circle with new Color.
     *
     * @param color new color to fill
     */
    public void setColorWithFillAnimation(final int color) {
        // The incoming color goes only into fillPaint at first; the base color is replaced once
        // the circle reaches full size.
        fillPaint.setColor(color);
        fillAnimator.removeAllUpdateListeners();
        fillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fillRadius = MathUtils.lerpFloat(0, radius, (Float) animation.getAnimatedValue());
                // When the computed radius reaches the full radius, the overlay is dropped and the
                // color is committed to the base circle, so the next frame draws it without the
                // fill circle; until then each frame only redraws the growing circle.
                if (radius == fillRadius) {
                    filling = false;
                    PickedColorPreview.this.setColor(color, true);
                } else {
                    filling = true;
                    invalidate();
                }

            }
        });
        fillAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centered in the view; integer division rounds an odd size down, for example a width of
        // 51 gives x = 25.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, colorPaint);
        if (shadowBitmap != null)
            canvas.drawBitmap(shadowBitmap, 0, 0, null);
        // Drawn last so the growing circle covers both the base color and the shadow.
        if (filling) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, fillRadius, fillPaint);
        }
    }
}
