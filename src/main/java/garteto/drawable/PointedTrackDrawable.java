/*
 * Draws a tapered slider track: a small half circle on the left and a larger one on the right,
 * joined by sloping edges, filled with a flat color and outlined in white. A left-to-right
 * gradient over the same shape is clipped to a width taken from the drawable's level, showing
 * progress. onBoundsChange rebuilds the path and gradient, and draw reuses them and recomputes
 * only the clip.
 */
package garteto.drawable;

import android.content.Context;
import android.content.res.Resources;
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
 * и, заполненные цветом от #3FBAFF до #FF6EB0.
 */
public class PointedTrackDrawable extends Drawable {

    private Paint trackPaint;
    private Paint strokePaint;
    private Paint gradientPaint;

    private Path path;

    // radius закругленного края (левого)
    private float smallRadius;

    // radius закругленного края (правого)
    private float bigRadius;

    private Rect clipRect;

    public PointedTrackDrawable(Context context) {
        path = new Path();
        clipRect = new Rect();

        initPaints(context.getResources());
    }

    private void initPaints(Resources resources) {
        float strokeWidth = resources.getDimension(R.dimen.rounded_seekBar_stroke_width);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xFFF0F0F0);
        trackPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStyle(Paint.Style.FILL);

        smallRadius = resources.getDimension(R.dimen.pointed_seekBar_small_radius);
        bigRadius = resources.getDimension(R.dimen.pointed_seekBar_big_radius);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    private void updatePath(Rect bounds) {
        final float centerY = bounds.centerY();

        // Both circles are centered on the bounds' vertical middle, so the edges slope outwards.
        // With radii 4 and 12, the track is 8px tall at the left and 24px tall at the right.
        final RectF smallCircle = new RectF(bounds.left,
                centerY - smallRadius,
                bounds.left + smallRadius * 2f,
                centerY + smallRadius);

        final RectF bigCircle = new RectF(bounds.right - bigRadius * 2f,
                centerY - bigRadius,
                bounds.right,
                centerY + bigRadius);

        // rewind drops the old outline but reuses its storage. Before the first bounds change the
        // path is empty and none of the track is drawn.
        path.rewind();
        // The path starts at the bottom of the small circle and arcs clockwise around its left
        // side to its top. It then slopes to the top of the big circle, arcs around its right
        // side, and slopes back along the bottom.
        path.moveTo(smallCircle.centerX(), smallCircle.bottom);
        path.arcTo(smallCircle, 90f, 180f);
        path.lineTo(bigCircle.centerX(), bigCircle.top);
        path.arcTo(bigCircle, 270f, 180f);
        path.lineTo(smallCircle.centerX(), smallCircle.bottom);

        // The gradient spans the whole track, so partial progress shows only the start of the
        // color range.
        Shader shader = new LinearGradient(
                smallCircle.left, smallCircle.centerY(),
                bigCircle.right, bigCircle.centerY(),
                0xFF3FBAFF, 0xFFFF6EB0,
                Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, trackPaint);
        canvas.drawPath(path, strokePaint);

        Rect bounds = getBounds();

        // Level 0 to 10000 maps to width; a 400px track at level 7500 gives a 300px clip.
        int progressWidth = (int) (bounds.width() * getLevel() / 10000f);

        int layoutDirection = DrawableCompat.getLayoutDirection(this);
        int gravity = GravityCompat.START;

        // START resolves to the left edge in left-to-right layout and to the right edge in
        // right-to-left layout, at full bounds height.
        GravityCompat.apply(gravity, progressWidth, bounds.height(), bounds, clipRect, layoutDirection);

        canvas.save();
        canvas.clipRect(clipRect);
        canvas.drawPath(path, gradientPaint);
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
