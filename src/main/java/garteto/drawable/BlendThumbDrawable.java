/*
 * Draws a circular slider thumb: a filled circle with a white outline, centered in the bounds with
 * a radius of half the thumb-width dimension. The fill is a blend between two fixed colors, set
 * through setBlendFraction, or a fixed selected color after setSelected(true). blendColor keeps
 * the last blended value so that setSelected(false) can restore it.
 */
package garteto.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;

import com.hdsldjjf.hfskfs.R;

public class BlendThumbDrawable extends Drawable {

    private int startColor;
    private int endColor;
    private int selectedColor;

    private Paint fillPaint;
    private Paint strokePaint;

    private float radius;

    private boolean selected;

    private int blendColor;

    public BlendThumbDrawable(Context context) {
        Resources resources = context.getResources();

        // Half of the pixel width, so a 40px dimension gives a 20px radius; the circle does not
        // scale with the bounds.
        radius = resources.getDimensionPixelSize(R.dimen.rounded_seekBar_thumb_width) / 2f;
        float strokeWidth = resources.getDimensionPixelSize(R.dimen.rounded_seekBar_thumb_stroke_width);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);

        startColor = 0xFF3FBAFF;
        endColor = 0xFFFF6EB0;
        selectedColor = 0xFFF0F0F0;

        // Fraction 0 makes the initial fill exactly startColor.
        setBlendFraction(0f);
    }

    public void setBlendFraction(float fraction) {
        // blendARGB interpolates each channel linearly; fraction 0.5 gives the channel-wise
        // midpoint of the two colors, and 1 gives endColor.
        int color = ColorUtils.blendARGB(startColor, endColor, fraction);
        blendColor = color;
        fillPaint.setColor(color);

        invalidateSelf();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;

        fillPaint.setColor(selected ? selectedColor : blendColor);

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The fill is drawn first so the stroke, centered on the same circle, stays on top of it.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, fillPaint);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, strokePaint);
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
