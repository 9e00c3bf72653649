/*
 * Draws a hue ring with a draggable pointer and keeps it in step with a shared ColorData. A touch
 * position becomes an angle around the view center, and that angle becomes a hue written to the
 * model. Model callbacks then move the pointer to the angle of the current hue. Drawing and
 * pointer coordinates are relative to a center shifted down by the top padding. setColorData must
 * be called before touches arrive, since the touch path writes to the model.
 */
package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import garteto.res.R;

public class HueRingView extends View implements ColorData.ColorListener {

    /**
     * The first and last colors match, so the sweep closes without a seam where it starts.
     */
    private static final int[] ringColors = {
            0xFFFF0000,
            0xFFFF00FF,
            0XFF0000FF,
            0xFF00FFFF,
            0xFF00FF00,
            0xFFFFFF00,
            0xFFFF0000,
    };

    private ColorData colorModel;

    /**
     * Pointer center relative to the ring center, in pixels.
     */
    PointF pointerPosition = new PointF();
    float[] hsvBuffer = new float[3];
    private float ringThickness;
    private float pointerRadius;
    private float ringRadius;
    private int pointerThickness;
    private double angle;
    private Paint ringPaint;
    private Paint pointerPaint;
    private int shadowPadding;
    private Bitmap shadowBitmap;
    private TouchListener touchListener;

    public HueRingView(Context context) {
        this(context, null);
    }

    public HueRingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HueRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.HueRingView, 0, 0);

        try {
            // Defaults in pixels when the attributes are absent: pointer radius 20, ring thickness
            // 40, ring radius 110.
            pointerRadius = typedArray.getDimensionPixelSize(R.styleable.HueRingView_hue_pointer_radius, 20);
            ringThickness = typedArray.getDimensionPixelSize(R.styleable.HueRingView_ring_thickness, 40);
            ringRadius = typedArray.getDimensionPixelSize(R.styleable.HueRingView_ring_radius, 110);
        } finally {
            typedArray.recycle();
        }

        pointerThickness = (int) getResources().getDimension(R.dimen.hue_ring_pointer_thickness);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centered at 0,0 because onDraw translates the canvas to the ring center before drawing.
        Shader shader = new SweepGradient(0,0, ringColors, null);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setShader(shader);
        ringPaint.setStrokeWidth(ringThickness);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(0xFFFFFFFF);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(pointerThickness);

        shadowPadding = (int) getResources().getDimension(R.dimen.hue_ring_shadow_padding);
        shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picker_shadow);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (colorModel != null) {
            // The hue is negated because screen y grows downward: hue 90 puts the pointer straight
            // above the center.
            setPointerAngle(-colorModel.getHue());
        }
    }

    public void setColorData(ColorData colorData) {
        this.colorModel = colorData;
        this.colorModel.addListener(this);
        setPointerAngle(-colorData.getHue());
        angle = angleFromTouch(pointerPosition.x, pointerPosition.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(getWidth() / 2f, getHeight() / 2f + getPaddingTop());
        canvas.drawCircle(0, 0, ringRadius - pointerThickness / 2, ringPaint);
        canvas.drawBitmap(shadowBitmap, pointerPosition.x - pointerRadius - shadowPadding, pointerPosition.y - pointerRadius - shadowPadding, null);
        canvas.drawCircle(pointerPosition.x, pointerPosition.y, pointerRadius - pointerThickness / 2, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        float eventX = event.getX();
        float eventY = event.getY();
        angle = angleFromTouch(eventX, eventY);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press off the ring returns false, so the rest of that gesture is not delivered
                // here.
                if (!isTouchOnRing(eventX, eventY)) {
                    handled = false;
                    break;
                }
                if (touchListener != null) {
                    touchListener.onTouchStart();
                }
            // ACTION_DOWN on the ring falls through here, so pressing sets the hue at once.
            case MotionEvent.ACTION_MOVE:
                updateColorModel();
                break;

            case MotionEvent.ACTION_UP:
                colorModel.notifyColorChangeEnded(true, true);
                break;
        }
        return handled;
    }

    private boolean isTouchOnRing(float eventX, float eventY) {
        double centerToTouchDistance = Math.hypot(eventX - getWidth() / 2f, eventY - (getHeight() / 2f + getPaddingTop()));
        float delta = (float) (centerToTouchDistance - ringRadius);
        // Accepts from half the thickness inside the radius to 1.5 thicknesses outside it: with
        // the defaults, distances 90 to 170 from the center.
        return (delta >= -ringThickness / 2 && delta <= ringThickness * 1.5f);
    }

    private void updateColorModel() {
        // The hue is set before notifying, so listeners read the new value.
        colorModel.setHue(hueFromAngle(angle));
        colorModel.notifyColorChanged();
        invalidate();
    }

    private void setPointerAngle(double newAngle) {
        double angleRad = Math.toRadians(newAngle);
        // Rounded to whole pixels on the circle of ringRadius; for example, angle -90 gives (0,
        // -110) with the default radius.
        pointerPosition.x = Math.round(ringRadius * Math.cos(angleRad));
        pointerPosition.y = Math.round(ringRadius * Math.sin(angleRad));
    }

    private double angleFromTouch(float eventX, float eventY) {
        double deltaX = eventX - getWidth() / 2f;
        double deltaY = eventY - (getHeight() / 2f + getPaddingTop());
        // atan2 gives degrees from -180 to 180, negative above the center because screen y points
        // down.
        return Math.toDegrees(Math.atan2(deltaY, deltaX));
    }

    private float hueFromAngle(double angle) {
        // Maps the angle to a hue from 0 to 360, counterclockwise on screen: -90 (above) gives 90,
        // 90 (below) gives |90 − 360| = 270, and 180 gives 180.
        return (float) (angle <= 0 ? Math.abs(angle) : Math.abs(angle - 360));
    }

    @Override
    public void onColorChanged(int newColor) {
        // Model changes from other views move the pointer too.
        setPointerAngle(-colorModel.getHue());
        invalidate();
    }

    @Override
    public void onColorChangeEnded(int color, boolean fromCurrentColor, boolean triggeredByOther) {
        setPointerAngle(-colorModel.getHue());
        invalidate();
    }
}
