/*
 * Draws a filled circle of the current color at the view's center, an optional bitmap from
 * attributes over it, and, while a fill animation runs, a growing circle of the incoming color on
 * top. A color can be applied at once, interpolated over 300 ms, or filled in from the center over
 * 300 ms. The color and colorPaint fields hold the committed color. The fill path keeps its target
 * in fillPaint until the animation ends. The interpolation paths clear the filling flag so a
 * half-drawn fill circle is not left on top.
 */
package com.telnevia.artboard.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.draw.util.ColorUtils2;
import com.renlenex.draw.util.math.MathUtils;

import garteto.resources.StyleResources;

public class PickedColorPreview extends View {
    float radius;
    int color = Color.BLACK;
    Bitmap bitmap;
    Drawable drawable;
    Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ValueAnimator colorAnimator, oldApiColorAnimator, fillAnimator;


    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float fillRadius;
    boolean filling;

    public PickedColorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        colorPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStyle(Paint.Style.FILL);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleResources.Styleable.PickedColorPreview, 0, 0);

        try {
            // A radius of 16 pixels is used when the attribute is absent.
            radius = a.getDimensionPixelSize(0, 16);
            drawable = a.getDrawable(1);
            if (drawable != null) {
                // The drawable must be a BitmapDrawable or this cast throws. Its bitmap is drawn
                // at the view's top-left corner in onDraw.
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        } finally {
            a.recycle();
        }

        colorPaint.setColor(color);
        // This animator is created once and reused, so each use removes the previous listeners
        // before adding its own.
        oldApiColorAnimator = ValueAnimator.ofFloat(0, 1);
        oldApiColorAnimator.setDuration(300);
        fillAnimator = ValueAnimator.ofFloat(0, 1);
        fillAnimator.setDuration(300);
    }

    public void setColor(int color) {
        setColor(color, true);
    }

    /**
     * With force false, only the paint changes and the new color shows on the next redraw
     * triggered elsewhere.
     */
    public void setColor(int color, boolean force) {
        this.color = color;
        colorPaint.setColor(this.color);
        if (force) {
            invalidate();
        }
    }

    public int getColor() {
        return color;
    }

    private void setColorWithInterpolationAnimationOldApi(final int newColor) {
        final int oldColor = color;
        filling = false;
        // Without this, a listener from an earlier call would keep blending toward its old target
        // on the shared animator.
        oldApiColorAnimator.removeAllUpdateListeners();
        oldApiColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                // At t = 0 this yields oldColor and at t = 1 newColor, blended by
                // ColorUtils2.blend. Each frame goes through setColor(int), which invalidates.
                setColor(ColorUtils2.blend(oldColor, newColor, t));
            }
        });
        oldApiColorAnimator.start();
    }

    private void setColorWithInterpolationAnimationNewApi(final int newColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int oldColor = color;
            filling = false;
            // ValueAnimator.ofArgb interpolates each ARGB channel separately. A new animator is
            // built on every call.
            colorAnimator = ValueAnimator.ofArgb(oldColor, newColor);
            colorAnimator.setDuration(300);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setColor((int) animation.getAnimatedValue());
                }
            });
            colorAnimator.start();
        }
    }

    public void setColorWithInterpolationAnimation(final int newColor) {
        // ValueAnimator.ofArgb is only available from Lollipop, so older devices use the
        // float-based blend instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColorWithInterpolationAnimationNewApi(newColor);
        } else {
            setColorWithInterpolationAnimationOldApi(newColor);
        }
    }

    public void setColorWithFillAnimation(final int color) {
        // Only fillPaint gets the new color here; color and colorPaint keep the old value until
        // the fill completes.
        fillPaint.setColor(color);
        fillAnimator.removeAllUpdateListeners();
        fillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                // Example: with a radius of 16 and t = 0.5, the fill circle is 8 px.
                fillRadius = MathUtils.lerp(0, radius, t);
                // When the fill circle reaches the full radius, the color is committed to
                // colorPaint and the overlay is turned off, so the base circle alone shows the new
                // color.
                if (radius == fillRadius) {
                    filling = false;
                    setColor(color, true);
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
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, colorPaint);
        if (bitmap != null) {
            // Drawing order matters: the base circle first, the bitmap over it, and the fill
            // circle last so it covers both while growing.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        if (filling) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, fillRadius, fillPaint);
        }
    }
}
