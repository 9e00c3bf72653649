/*
 * Shows a filled circle of a chosen ARGB color with a shadow bitmap drawn over it; setColorSolid
 * updates the paint and requests a redraw.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import garteto.res.R;

public class CircleColorView extends View {

    /**
     * Decoded in the field initializer, which runs after the View constructor, so getResources is
     * available.
     */
    private Bitmap shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shadow_color);

    /**
     * Stays 0, fully transparent, until setColorSolid is called.
     */
    private int color;
    private Paint paint;

    public CircleColorView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public CircleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColorSolid(int argb) {
        color = argb;
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centered in the view with a radius of half the height; the shadow bitmap
        // then goes over it from the top-left corner.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2, paint);
        canvas.drawBitmap(shadowBitmap, 0, 0, null);
    }

}
