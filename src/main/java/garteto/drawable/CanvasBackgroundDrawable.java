/*
 * Paints a screen background: the whole canvas is filled with a color resource, then up to two
 * decoded bitmaps are drawn at their native size. One sits flush with the right edge of the bounds
 * at the top, the other flush with the bottom edge at the left. The single-resource constructor
 * fills only the top-right slot.
 */
package garteto.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.hdsldjjf.hfskfs.R;

public class CanvasBackgroundDrawable extends Drawable {

    private Bitmap rightBitmap;
    private Bitmap bottomBitmap;

    private int backgroundColor;

    private Paint paint;

    public CanvasBackgroundDrawable(Context context, int leftResource, int rightResource) {
        Resources resources = context.getResources();

        rightBitmap = BitmapFactory.decodeResource(resources, rightResource);
        // The resource passed as leftResource becomes the bottom-left image, and rightResource
        // goes to the top-right corner.
        bottomBitmap = BitmapFactory.decodeResource(resources, leftResource);
        backgroundColor = ContextCompat.getColor(context, R.color.select_canvas_size_screen_background);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public CanvasBackgroundDrawable(Context context, int leftResource) {
        // With one resource, the image goes to the top-right slot and bottomBitmap stays null.
        rightBitmap = BitmapFactory.decodeResource(context.getResources(), leftResource);
        backgroundColor = ContextCompat.getColor(context, R.color.select_canvas_size_screen_background);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        canvas.drawColor(backgroundColor);

        // decodeResource yields null when a resource cannot be decoded, so each image is drawn
        // only when present.
        if (rightBitmap != null) {
            // The top is canvas y 0, not bounds.top; x puts the right edge on bounds.right, so a
            // 100px image with right 1080 starts at x 980.
            canvas.drawBitmap(rightBitmap, bounds.right - rightBitmap.getWidth(), 0f, paint);
        }

        if (bottomBitmap != null) {
            canvas.drawBitmap(bottomBitmap, 0f, bounds.bottom - bottomBitmap.getHeight(), paint);
        }
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
