package com.renlenex.color_picker_lib.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

/**
 * The shadow of a dragged colour: a rounded rectangle of the given size and corner radius, filled
 * with the colour, held at its centre.
 */
public class ColorDragShadowBuilder extends View.DragShadowBuilder {
    private final int width;
    private final int height;
    private final int radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorDragShadowBuilder(int width, int height, int radius, Context context, int color) {
        this.width = width;
        this.height = height;
        this.radius = radius;
        paint.setColor(color);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(width, height);
        outShadowTouchPoint.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
    }
}
