/*
 * Draws an equilateral triangle shaded from white through black to the pure current hue, and lets
 * the user drag a pointer in it to set saturation and value on a shared ColorData. All geometry
 * lives in a triangle space with corners (0,0), (0,L) and (L·√3/2, L/2). onSizeChanged builds a
 * matrix that maps this space into the view, and its inverse maps touches back.
 * updateColorFromPointer writes S and V and then notifies, and because the view also listens to
 * ColorData, refresh rebuilds the shader and re-places the pointer. setColorData must run before
 * the first layout or touch.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import garteto.ai.R;

/**
 * Saturation-Value Triangle View. Represents a HSV triangle with varying value of saturation
 * and value. Hue stays the same. For a pointer at (x, y) with x != 0:
 * S = (2x) / (sqrt(3) * side_length - sqrt(3) * y + x),
 * V = (2x) / (sqrt(3) * side_length * S).
 * For x == 0: S = 0, V = 1 - (y / side_length).
 */

public class SaturationValueTriangleView extends View implements ColorData.ColorListener {
    private ColorData colorData;
    /**
     * These hold the last S and V computed from a touch, while the drawn pointer is placed from
     * colorData instead.
     */
    private float saturation;
    private float value;
    private TouchListener touchListener;
    private Bitmap normalBitmap;
    private Bitmap zoomBitmap;
    private Point touchPoint;
    /**
     * Maps triangle space to view pixels. It is set in onSizeChanged and is identity until then.
     */
    private Matrix triangleMatrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();

    private Paint trianglePaint;
    private Paint pointerStrokePaint;
    private Paint pointerFillPaint;

    /**
     * The pointer center is in triangle space, not view pixels.
     */
    private float[] pointerPosition = new float[2];

    private float pointerRadius;
    private float pointerRadiusZoom;
    /**
     * Switches to pointerRadiusZoom while a press is active and back to pointerRadius on release,
     * and currentBitmap switches the same way.
     */
    private float currentPointerRadius;
    private float pointerThickness;
    private float triangleLegLength;

    private Path trianglePath;

    private Point vertexOrigin;
    private Point vertexTop;
    private Point vertexRight;

    private int shadowPadding;


    private Bitmap currentBitmap;

    public SaturationValueTriangleView(Context context) {
        this(context, null);
    }

    public SaturationValueTriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SaturationValueTriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // render this view in software
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SaturationValueDiamondView, 0, 0);

        try {
            // getDimensionPixelSize falls back to these pixel defaults when the attribute is
            // absent.
            pointerRadius = ta.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_pointer_radius, 15);
            pointerRadiusZoom = ta.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_pointer_radius_zoom, 20);

            pointerThickness = ta.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_pointer_thickness, 3);

            triangleLegLength = ta.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_triangle_leg_lenght, 800);
        } finally {
            ta.recycle();
        }

        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(Color.BLUE);
        trianglePaint.setStyle(Paint.Style.FILL);

        pointerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerStrokePaint.setColor(Color.WHITE);
        pointerStrokePaint.setStyle(Paint.Style.STROKE);
        pointerStrokePaint.setStrokeWidth(pointerThickness);

        pointerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerFillPaint.setStyle(Paint.Style.FILL);
        vertexOrigin = new Point(0, 0);
        // With y growing downward, vertexTop lies L below the origin, and vertexRight is the third
        // corner at half that height.
        vertexTop = new Point(0, (int) (triangleLegLength));
        vertexRight = new Point((int) (triangleLegLength * Math.sqrt(3) / 2), (int) triangleLegLength / 2);


        // The pointer starts at the S=1, V=1 corner until onSizeChanged places it from the color.
        pointerPosition[0] = vertexRight.x;
        pointerPosition[1] = vertexRight.y;

        shadowPadding = (int) getResources().getDimension(R.dimen.saturation_triangle_shadow_padding);

        normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picker_shadow_td);
        zoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picker_shadow_td_zoom);

        currentBitmap = normalBitmap;
        currentPointerRadius = pointerRadius;
    }


    /**
     * Sets listener that's notified when the user starts touching the triangle.
     *
     * @param l TouchListener
     */
    public void setTouchListener(TouchListener l) {
        this.touchListener = l;
    }

    public void setColorData(ColorData colorData) {
        this.colorData = colorData;
        // Registering makes the view refresh on every notification, including those it sends
        // itself while dragging.
        colorData.addListener(this);
        pointerFillPaint.setColor(this.colorData.getColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Replaces the canvas matrix so that everything below is drawn in triangle space.
        canvas.setMatrix(triangleMatrix);

        // Draw the triangle
        drawTriangle(canvas, triangleLegLength, trianglePaint);

        // draw thumb
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], currentPointerRadius - (pointerThickness / 2), pointerFillPaint);
        // The shadow bitmap is drawn between the fill and the ring, with its top-left corner
        // offset from the pointer center by the radius plus shadowPadding.
        canvas.drawBitmap(currentBitmap, pointerPosition[0] - currentPointerRadius - shadowPadding, pointerPosition[1] - currentPointerRadius - shadowPadding, null);
        // The ring is inset by half the stroke width so that its outer edge lands on
        // currentPointerRadius.
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], currentPointerRadius - (pointerThickness / 2), pointerStrokePaint);
    }

    private void drawTriangle(Canvas canvas, float sideLen, Paint pt) {

        // The path is rebuilt on every draw, tracing the origin, vertexTop, vertexRight and back.
        // It is always drawn with trianglePaint, which carries the shader.
        trianglePath = new Path();

        trianglePath.moveTo(vertexOrigin.x, vertexOrigin.y);
        trianglePath.lineTo(vertexTop.x, vertexTop.y);
        trianglePath.lineTo(vertexRight.x, vertexRight.y);
        trianglePath.lineTo(vertexOrigin.x, vertexOrigin.y);

        trianglePath.close();

        canvas.drawPath(trianglePath, trianglePaint);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        triangleMatrix.reset();
        // The horizontal offset works out to width/2 − L·√3/6, which puts the triangle's centroid
        // at the view's center. For example, L=800 and width 1000 give about 269.1. Vertically,
        // the left edge is centered and then shifted by the top padding.
        triangleMatrix.postTranslate(((float) getWidth() - (float) (triangleLegLength * Math.sqrt(3) / 2)) / 2 + (float) (triangleLegLength / (4 * Math.sqrt(3))), (getHeight() - triangleLegLength) / 2 + getPaddingTop());
        // Touch handling maps through this inverse, so it must be recomputed whenever
        // triangleMatrix changes.
        triangleMatrix.invert(inverseMatrix);

        setNewShader();
        // A size change does not notify ColorData, so the pointer is re-placed here from the
        // stored color.
        updatePointerFromColor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pointerPosition[0] = event.getX();
        pointerPosition[1] = event.getY();
        // The touch is converted to triangle space before any hit test or color math.
        inverseMatrix.mapPoints(pointerPosition);

        // The position is truncated to ints only for isPointInTriangle, while the color math uses
        // the float position.
        touchPoint = new Point((int) pointerPosition[0], (int) pointerPosition[1]);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false from ACTION_DOWN tells Android the view won't take the gesture,
                // so a press that starts outside the triangle delivers no MOVE or UP here.
                if (!isPointInTriangle(touchPoint, vertexOrigin, vertexTop, vertexRight))
                    return false;
                if (touchListener != null) {
                    touchListener.onTouchStart();
                }
                currentPointerRadius = pointerRadiusZoom;
                currentBitmap = zoomBitmap;
                updateColorFromPointer();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                currentPointerRadius = pointerRadius;
                currentBitmap = normalBitmap;
                invalidate();
                // This fires even when the pointer never moved, so a plain tap still ends a
                // change.
                colorData.notifyColorChangeEnded(true, true);
                break;

            case MotionEvent.ACTION_MOVE:

                // A move outside the triangle is pulled back to an edge. Points left of x=0 clamp
                // to the vertical edge, points below the right corner's height project onto the
                // vertexTop edge, and points above it project onto the origin edge.
                if (isPointInTriangle(touchPoint, vertexOrigin, vertexTop, vertexRight)) {
                    updateColorFromPointer();
                } else if (pointerPosition[0] < vertexOrigin.x) {
                    pointerPosition[0] = vertexOrigin.x;
                    pointerPosition[1] = Math.max(vertexOrigin.y, Math.min(vertexTop.y, pointerPosition[1]));
                    updateColorFromPointer();
                } else if (pointerPosition[1] > vertexRight.y) {
                    projectOntoEdge(vertexTop.x, vertexTop.y,
                            vertexRight.x, vertexRight.y,
                            pointerPosition[0], pointerPosition[1]);
                    // The foot of the perpendicular can fall beyond the edge's ends, so the color
                    // only updates when it lies within the triangle's x span.
                    if (pointerPosition[0] >= vertexOrigin.x && pointerPosition[0] < vertexRight.x) {
                        updateColorFromPointer();
                    }

                }

                else if (pointerPosition[1] < vertexRight.y) {
                    projectOntoEdge(vertexOrigin.x, vertexOrigin.y,
                            vertexRight.x, vertexRight.y,
                            pointerPosition[0], pointerPosition[1]);

                    if (pointerPosition[0] >= vertexOrigin.x && pointerPosition[0] < vertexRight.x) {
                        updateColorFromPointer();
                    }

                }
        }

        return true;
    }


    /**
     * Use cross products to detect point's triangle inclusion
     */

    float crossProduct(Point p, Point p1, Point p2) {
        // The sign tells which side of the line p1→p2 the point p lies on, and the arithmetic is
        // done in ints before the cast.
        return (float) (((p.x - p2.x) * (p1.y - p2.y) - (p1.x - p2.x) * (p.y - p2.y)));
    }

    boolean isPointInTriangle(Point p, Point p1, Point p2, Point p3) {
        boolean b1, b2, b3;

        b1 = crossProduct(p, p1, p2) < 0.0f;
        b2 = crossProduct(p, p2, p3) < 0.0f;
        b3 = crossProduct(p, p3, p1) < 0.0f;
        // A point counts as inside only when all three signs agree, which holds for either winding
        // order. A point exactly on an edge gives zero there, which counts as non-negative.
        return ((b1 == b2) && (b2 == b3));
    }

    // moves the pointer onto the edge from (x1, y1) to (x2, y2) when the touch is outside the triangle
    private void projectOntoEdge(float x1, float y1, float x2, float y2, float touchX, float touchY) {

        // y of the edge line at touchX
        float lineY = ((x2 - touchX) * y1 + (touchX - x1) * y2) / (x2 - x1);

        // Computes the foot of the perpendicular from the touch onto the line through (touchX,
        // lineY) and (x2, y2): y = (lineY·dx² + touchY·dy²)/(dx² + dy²), with dx = x2 − touchX and
        // dy = y2 − lineY.
        pointerPosition[1] = ((y2 - lineY) * touchY * (y2 - lineY) + (x2 - touchX) * lineY * (x2 - touchX))
                / ((x2 - touchX) * (x2 - touchX) + (y2 - lineY) * (y2 - lineY));
        // x is derived from the new y along the same direction, so y must be set first.
        pointerPosition[0] = (x2 - touchX) * (pointerPosition[1] - lineY) / (y2 - lineY) + touchX;
    }

    private void updateColorFromPointer() {
        // On the x=0 edge the S formula yields 0 and the V formula would divide by it, so that
        // edge reads V straight from y.
        if (pointerPosition[0] != 0) {
            // With L=800, the corner (692.8, 400) gives S = 1385.6/(1385.6 − 692.8 + 692.8) = 1,
            // and then V = 1385.6/1385.6 = 1, which is the pure-hue corner.
            saturation = (float) ((2f * pointerPosition[0]) /
                    ((Math.sqrt(3) * triangleLegLength)
                            - (Math.sqrt(3) * pointerPosition[1])
                            + pointerPosition[0]));

            value = (float) ((2f * pointerPosition[0]) /
                    ((Math.sqrt(3) * triangleLegLength)
                            * saturation));
        } else {
            value = 1f - (pointerPosition[1] / triangleLegLength);
            saturation = 0;
        }
        colorData.setValue(value);
        colorData.setSaturation(saturation);
        // Notifying calls back into refresh, which re-places the pointer from the two-decimal S
        // and V, so the pointer snaps to that grid.
        colorData.notifyColorChanged();
        pointerFillPaint.setColor(colorData.getColor());
        invalidate();
    }

    public void setNewShader() {
        // This is skipped in the layout editor, so the triangle keeps its plain blue fill there.
        if (!isInEditMode()) {
            // This gradient runs from white at the midpoint of the origin–right edge to black at
            // vertexTop, so value falls toward vertexTop.
            Shader linearGradientTop = new LinearGradient(
                    (int) (vertexOrigin.x + triangleLegLength * Math.sqrt(3) / 4),
                    vertexOrigin.y + (triangleLegLength / 4),
                    vertexTop.x,
                    vertexTop.y,
                    Color.WHITE,
                    Color.BLACK,
                    Shader.TileMode.CLAMP);
            // This gradient runs from white at the midpoint of the left edge to the full-strength
            // hue at vertexRight. MULTIPLY then darkens it by the first gradient.
            Shader linearGradientRight = new LinearGradient(
                    vertexOrigin.x,
                    vertexOrigin.y + (triangleLegLength / 2),
                    vertexRight.x,
                    vertexRight.y,
                    Color.WHITE,
                    Color.HSVToColor(new float[]{colorData.getHue(), 1f, 1f}),
                    Shader.TileMode.CLAMP);

            ComposeShader resultShader = new ComposeShader(
                    linearGradientTop, linearGradientRight, PorterDuff.Mode.MULTIPLY);

            trianglePaint.setShader(resultShader);
        }
    }

    @Override
    public void onColorChangeEnded(int color, boolean animate, boolean fromCode) {
        // Both callbacks ignore the passed int and re-read colorData, so hue changes made
        // elsewhere also recolor the triangle.
        refresh();
    }

    @Override
    public void onColorChanged(int color) {
        refresh();
    }

    private void refresh() {
        setNewShader();
        updatePointerFromColor();
        pointerFillPaint.setColor(colorData.getColor());
        invalidate();
    }

    // places the pointer from the current saturation and value
    private void updatePointerFromColor() {
        if (!isInEditMode()) {
            // This reverses updateColorFromPointer. For example, L=800, V=0.5 and S=1 give side
            // 200, pS 0, y = 600 and x = 0.5·692.8 = 346.4, which maps back to S=1, V=0.5. V=1
            // with S=0 lands on the origin.
            float side = (triangleLegLength / 2) * colorData.getValue();
            float pS = side - (side * colorData.getSaturation());
            pointerPosition[1] = triangleLegLength - (pS) - side;

            pointerPosition[0] = colorData.getValue() * (float) (triangleLegLength * Math.sqrt(3) / 2) * colorData.getSaturation();
        }
    }
}
