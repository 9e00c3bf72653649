/*
 * Provides the base for horizontal slider views bound to one component of a ColorData. Subclasses
 * supply the gradient shader, the value range and the get and set of the component. This class
 * maps touch x within barRect onto that range, writes the value and notifies the model, and it
 * moves the pointer and rebuilds the shader when the model reports a change. barRect exists only
 * after onSizeChanged, so shader and pointer updates wait until the view has a size.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.color_picker_lib.util.MathUtils;

import garteto.res.R;

public abstract class ColorBarView extends View implements ColorData.ColorListener {

    /**
     * Starts as a private ColorData from the constructor; setColorData swaps in a shared model and
     * registers this view as its listener.
     */
    protected ColorData colorModel;
    protected RectF barRect;

    protected float cornerRadius;
    protected float pointerX;
    protected float pointerRadius;

    private Paint fillPaint;
    private Paint strokePaint;
    private Bitmap shadowBitmap;
    private boolean hasWhiteBorders;
    private int shadowPadding;

    private TouchListener touchListener;

    public ColorBarView(Context context) {
        this(context, null);
    }


    public ColorBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (colorModel == null) {
            colorModel = new ColorData();
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.color_bar_pointer_thickness));

        // The shadow attribute must resolve to a BitmapDrawable, since it is cast; the array is
        // recycled in the finally block even if reading fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ColorBarView, 0, 0);

        try {
            Drawable shadow = typedArray.getDrawable(R.styleable.ColorBarView_shadowColorBarView);
            if (shadow != null) {
                shadowBitmap = ((BitmapDrawable) shadow).getBitmap();
            }
            hasWhiteBorders = typedArray.getBoolean(R.styleable.ColorBarView_hasWhiteBoarders, false);
        } finally {
            typedArray.recycle();
        }

        shadowPadding = (int) getResources().getDimension(R.dimen.color_bar_shadow_padding);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setColorData(ColorData colorData) {
        this.colorModel = colorData;
        this.colorModel.addListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.bars_roundness);
        // The pointer diameter equals the bar's inner height; for example, height 48 with padding
        // 4 at top and bottom gives radius 20.
        pointerRadius = (h - getPaddingTop() - getPaddingBottom()) / 2;
        barRect = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        updateShader();
        updatePointerPosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first pointer's x is clamped to the bar, so the scaled position below stays between
        // 0 and 1.
        float newX = MathUtils.clampFloat(event.getX(0), barRect.left, barRect.right);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (touchListener != null) {
                    touchListener.onTouchStart();
                }
            // ACTION_DOWN falls through, so the first touch sets the value just as a move does.
            case MotionEvent.ACTION_MOVE:
                float scaledX = (newX - barRect.left) / barRect.width();
                float minValue = getMinValue();
                // Linear map from bar position to value: with left 20 and width 200, x 120 scales
                // to 0.5 and gives 127.5 for a 0 to 255 range.
                setValue(scaledX * (getMaxValue() - getMinValue()) + minValue);
                colorModel.notifyColorChanged();
                // Set after notifying so the pointer tracks the finger exactly, not a position
                // recomputed from a truncated value.
                pointerX = newX;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_UP and ACTION_CANCEL both end the change.
                colorModel.notifyColorChangeEnded(true, true);
                break;
        }

        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Draw the main body
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, fillPaint);
        if (hasWhiteBorders) {
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, strokePaint);
        }

        // Keeps the whole pointer circle inside the bar: with no padding and radius 20, pointerX 5
        // becomes 20.
        if (pointerX < pointerRadius + getPaddingLeft()) {
            pointerX = pointerRadius + getPaddingLeft();
        } else if (pointerX > barRect.right - pointerRadius) {
            pointerX = barRect.right - pointerRadius;
        }

        if (shadowBitmap != null) {
            // The shadow is drawn before the pointer ring, offset up and left from the pointer
            // center by the radius plus shadowPadding.
            canvas.drawBitmap(shadowBitmap, pointerX - pointerRadius - shadowPadding,
                    barRect.centerY() - pointerRadius - shadowPadding, null);
        }

        //Draw the pointer
        canvas.drawCircle(pointerX, barRect.centerY(), pointerRadius, strokePaint);
    }

    /**
     * Model changes made elsewhere, such as by another bar, refresh this bar's gradient and
     * pointer.
     */
    @Override
    public void onColorChanged(int newColor) {
        updateShader();
        updatePointerPosition();
        invalidate();
    }

    @Override
    public void onColorChangeEnded(int color, boolean fromCurrentColor, boolean triggeredByOther) {
        updateShader();
        updatePointerPosition();
        invalidate();
    }

    private void updateShader() {
        // Subclass shaders read barRect, which is created only in onSizeChanged, so nothing is
        // built before the view has a size.
        if (getWidth() > 0 && getHeight() > 0) {
            fillPaint.setShader(getShader());
        }
    }

    private void updatePointerPosition() {
        if (getWidth() > 0 && getHeight() > 0) {
            // Inverse of the touch mapping: blue 127 on a bar starting at 20 with width 200 gives
            // 20 + 127/255 × 200 ≈ 119.6.
            pointerX = barRect.left + (getValue() - getMinValue())
                    / (getMaxValue() - getMinValue()) * barRect.width();
        }
    }

    protected abstract float getMaxValue();

    protected abstract float getMinValue();

    protected abstract Shader getShader();

    protected abstract float getValue();

    protected abstract void setValue(float newX);
}
