package com.renlenex.draw.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The eyedropper's loupe over the canvas: a ring in the colour under the finger, at the finger
 * once update has placed it, else in the middle.
 */
public class EyeDropperRendererView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private boolean showing;
    private boolean placed;
    private float x;
    private float y;

    public EyeDropperRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    /** Shows the loupe in the colour, or hides it for null. */
    public void setColor(Integer color) {
        if (color == null) {
            showing = false;
            setVisibility(GONE);
            return;
        }
        this.color = color;
        paint.setColor(color);
        showing = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    /** Shows the loupe at the view point in the colour picked there. */
    public void update(float x, float y, int color) {
        this.x = x;
        this.y = y;
        placed = true;
        setColor(color);
    }

    public int getColor() {
        return color;
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        showing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showing) {
            return;
        }
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        paint.setStrokeWidth(radius / 3f);
        canvas.drawCircle(placed ? x : getWidth() / 2f, placed ? y : getHeight() / 2f, radius, paint);
    }
}
