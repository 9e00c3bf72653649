/*
 * Draws a square swatch: a rounded border rectangle holds an inner rounded rectangle 1dp smaller.
 * The inner rectangle is filled with the set color or, when showColor is false, with a tiled
 * checker bitmap. onMeasure forces a square, onSizeChanged lays out both rectangles inside the
 * padding, and setColor and setShowColor change what onDraw paints and request a redraw.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import garteto.res.R;

public class ColorPickerPreview extends View {

    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF innerRect = new RectF();
    private final RectF outerRect = new RectF();

    private boolean showColor = true;
    private Bitmap checkerBitmap;
    private float innerRadius;
    private float outerRadius;

    public ColorPickerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorPaint.setStyle(Paint.Style.FILL);
        // Initial fill until setColor is called.
        colorPaint.setColor(0xFF0000FF);

        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(context.getResources().getColor(R.color.circle_page_indicator_page));

        checkerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_transparent_color);
        // With REPEAT the checker bitmap is tiled across the whole swatch.
        checkerPaint.setShader(new BitmapShader(checkerBitmap,
                BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.REPEAT));
        checkerPaint.setStyle(Paint.Style.FILL);

        // Corner radii of 4dp inside and 6dp outside, converted to pixels for the screen density.
        innerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        outerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Width wins whenever it is constrained: widthSize 100 with AT_MOST gives 100 × 100
        // whatever the height. The raw sizes are used only when both modes are UNSPECIFIED.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, widthSize);
        } else if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(heightSize, heightSize);
        } else {
            setMeasuredDimension(widthSize, heightSize);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One density-independent pixel, for example 2 pixels at density 2, is the border
        // thickness.
        float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        outerRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        innerRect.set(outerRect);
        // Insetting the inner rectangle leaves a band of the outer one showing as the border.
        innerRect.inset(borderWidth, borderWidth);
    }

    public final void setColor(int argb) {
        colorPaint.setColor(argb);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The border is drawn first, then the fill over it.
        canvas.drawRoundRect(outerRect, outerRadius, outerRadius, borderPaint);
        if (showColor) {
            canvas.drawRoundRect(innerRect, innerRadius, innerRadius, colorPaint);
        } else {
            canvas.drawRoundRect(innerRect, innerRadius, innerRadius, checkerPaint);
        }
    }

    public void setShowColor(boolean showColor) {
        this.showColor = showColor;

        // The animator gets a listener that redraws on each frame and a 300 ms duration; the
        // redraw for the new mode comes from the invalidate call at the end.
        final ValueAnimator alphaAnim = ValueAnimator.ofFloat(0f, 1f);
        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ColorPickerPreview.this.invalidate();
            }
        });
        alphaAnim.setDuration(300);
        invalidate();
    }
}
