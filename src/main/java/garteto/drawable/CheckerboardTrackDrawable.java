/*
 * Draws a slider track shaped like a capsule, two equal half circles joined by straight edges,
 * filled with a mirrored tiled bitmap and outlined in white. On top, a left-to-right gradient
 * fills the same shape, clipped to a width set by the drawable's level, so it shows progress.
 * onBoundsChange rebuilds the path and gradient, and draw reuses them and recomputes only the clip
 * rectangle.
 */
package garteto.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;

import com.hdsldjjf.hfskfs.R;

/**
 * Drawable, который рисует 2 закругленных круга, соединённых между собой
 * и, заполненные картинкой и градиентом слева-направо
 */
public class CheckerboardTrackDrawable extends Drawable {

    private Paint fillPaint;
    private Paint strokePaint;
    private Paint clipPaint;

    private Path path;
    private Rect clipRect;

    private float radius;

    public CheckerboardTrackDrawable(Context context) {
        path = new Path();
        clipRect = new Rect();

        initPaints(context.getResources(), R.drawable.checkerboard_seekbar_background);
    }

    private void initPaints(Resources resources, int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        float strokeWidth = resources.getDimension(R.dimen.rounded_seekBar_stroke_width);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // MIRROR flips alternate tiles, so the pattern repeats along the whole track instead of
        // stretching its edge pixels as CLAMP would.
        fillPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);

        clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clipPaint.setStyle(Paint.Style.FILL);

        radius = resources.getDimension(R.dimen.checkerboard_seekBar_radius);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    private void updatePath(Rect bounds) {
        // The capsule is 2*radius tall and centered vertically, whatever the bounds height.
        final float centerY = bounds.centerY();

        final RectF leftCircle = new RectF(bounds.left,
                centerY - radius,
                bounds.left + radius * 2f,
                centerY + radius);

        final RectF rightCircle = new RectF(bounds.right - radius * 2f,
                centerY - radius,
                bounds.right,
                centerY + radius);

        // rewind clears the old outline but keeps its storage. Until the first bounds change the
        // path is empty and draw paints none of the track.
        path.rewind();
        // Tracing starts at the bottom of the left circle and sweeps 180 degrees clockwise through
        // its left side to its top. It then runs along the top, sweeps down the right circle's
        // right side, and closes along the bottom.
        path.moveTo(leftCircle.centerX(), leftCircle.bottom);
        path.arcTo(leftCircle, 90f, 180f);
        path.lineTo(rightCircle.centerX(), rightCircle.top);
        path.arcTo(rightCircle, 270f, 180f);
        path.lineTo(leftCircle.centerX(), leftCircle.bottom);

        // The gradient spans the full track width, so a half-full track shows only the first half
        // of the color range instead of squeezing it.
        Shader shader = new LinearGradient(
                leftCircle.left, leftCircle.centerY(),
                rightCircle.right, rightCircle.centerY(),
                0xFF3FBAFF, 0xFFFF6EB0,
                Shader.TileMode.CLAMP);
        clipPaint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);

        Rect bounds = getBounds();

        // Level runs from 0 to 10000; a 300px width at level 2500 gives 75px of gradient.
        int progressWidth = (int) (bounds.width() * getLevel() / 10000f);

        int layoutDirection = DrawableCompat.getLayoutDirection(this);
        int gravity = GravityCompat.START;

        // START puts the clip at the left edge in left-to-right layout and at the right edge in
        // right-to-left layout, at full bounds height.
        GravityCompat.apply(gravity, progressWidth, bounds.height(), bounds, clipRect, layoutDirection);

        canvas.save();
        canvas.clipRect(clipRect);
        canvas.drawPath(path, clipPaint);
        canvas.restore();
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
