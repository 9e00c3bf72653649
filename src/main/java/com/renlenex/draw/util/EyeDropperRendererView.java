package com.renlenex.draw.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The eyedropper's loupe over the canvas: a ring in the colour under the finger.
 */
public class EyeDropperRendererView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EyeDropperRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    /** Shows the loupe in the colour, or hides it for null. */
    public void setColor(Integer color) {
        if (color == null) {
            setVisibility(GONE);
            return;
        }
        paint.setColor(color);
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        paint.setStrokeWidth(radius / 3f);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
