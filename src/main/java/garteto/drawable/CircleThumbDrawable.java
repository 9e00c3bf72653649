/*
 * Draws a thumb as a white rounded rectangle filling the bounds, with a 20dp circle centered on it
 * and a shadow bitmap drawn over the circle. The circle shows either a bitmap through a shader or
 * a solid color. setFillColor discards the shader so the color shows, and setBitmap with a
 * non-null bitmap creates one.
 */
package garteto.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.hdsldjjf.hfskfs.R;

public class CircleThumbDrawable extends Drawable {

    private int fillColor;

    private RectF bounds;

    private float cornerRadius;
    private float circleRadius;

    private Paint fillPaint;
    private Paint shaderPaint;

    private BitmapShader shader;
    private Bitmap shadowBitmap;

    public CircleThumbDrawable(Context context) {
        bounds = new RectF();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        shaderPaint = new Paint();
        shaderPaint.setAntiAlias(true);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Both sizes are converted from dp to pixels; at density 3 they become 6px and 60px.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics);
        circleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics);

        shadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.shadow_background_circle);

        fillColor = Color.RED;
    }

    public void setFillColor(int color) {
        fillColor = color;

        shader = null;

        invalidateSelf();
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap leaves any earlier shader in place, so the previous image keeps showing.
        if (bitmap != null) {
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shaderPaint.setShader(shader);
        }

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());

        // fillPaint is shared with the solid circle, so its color is reset to white on each draw
        // before the background.
        fillPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);

        if (shader != null) {
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), circleRadius, shaderPaint);
        } else {
            fillPaint.setColor(fillColor);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), circleRadius, fillPaint);
        }

        // The shadow is placed at the top-left of the circle's bounding square at native size, and
        // covers that square exactly when the image is 2*circleRadius on each side.
        canvas.drawBitmap(shadowBitmap, bounds.centerX() - circleRadius, bounds.centerY() - circleRadius, null);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
