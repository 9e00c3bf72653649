/*
 * Draws one bitmap through a caller-supplied matrix as a single-color silhouette. The SRC_ATOP
 * filter replaces each pixel's color with a fixed color but keeps the bitmap's alpha, and the mask
 * alpha scales the result. Nothing is drawn until both a bitmap and a matrix are set.
 */
package garteto.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class MaskedBitmapDrawable extends Drawable {

    private Bitmap bitmap;
    private Matrix matrix;
    private Paint paint;

    /**
     * Starts at 0, so draws are fully transparent until setMaskAlpha is called; the value follows
     * Paint alpha, 0 to 255.
     */
    private int alpha;

    public MaskedBitmapDrawable() {
        paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(0xFF4D4D4F, PorterDuff.Mode.SRC_ATOP));
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidateSelf();
    }

    public void setMaskAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null && matrix != null) {
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // This replaces the silhouette tint, and null removes it.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
