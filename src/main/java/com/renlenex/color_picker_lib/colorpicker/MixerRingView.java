package com.renlenex.color_picker_lib.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.color_picker_lib.util.ColorConversions;
import com.renlenex.color_picker_lib.util.MathUtils;

import garteto.colorpicker.R;

/**
 * Ring mixer between a previous and an active color. Dragging the pointer builds up an angle
 * clamped to 0..720, where 0 gives the previous color and 720 the active one. The dragged trail is
 * painted into a bitmap shared by all instances.
 */
public class MixerRingView extends View
{

    /**
     * Static, so every instance draws into the same bitmap. It is created at the first non-zero
     * measured size and created again when the measured size changes.
     */
    static Bitmap mixerBitmap;    // our ring + shapes
    Bitmap pixelBitmap;
    Canvas pixelCanvas; // bitmap and canvas single pixel for rgb color calculation
    ColorData colorData;
    Canvas ringCanvas;  // canvas to draw our ring shapes on

    ColorData.ColorChangeListener onColorSelectedListener;
    int previousColor;
    int activeColor;
    float[] previousRgb = new float[3];         // helper array to store rgb values of previously selected color
    float[] activeRgb = new float[3];           // helper array to store rgb values of newly selected color
    float[] mixedRgb = new float[3];            // helper array to store rgb values of the mixed color

    float[] mixedHsv = new float[3];            // hsv values of mixed color
    Paint ringStrokePaint;      // anti-aliased paint
    Paint pointerFillPaint;     // pointer fill paint
    Paint ringOutlinePaint;     // outline of our mixer ring
    Paint ringFillPaint;        // ring fill paint

    RectF pointerBounds;          // pointer draw bounds
    float pointerCurrentAngle;    // pointer current angle in degrees
    /**
     * 0.25 maps to -90 degrees, which places the pointer above the center because y grows
     * downward.
     */
    float pointerCurrentAngleNormalized = 0.25f;  // pointer current angle normalized [0,1]
    float previousPointerAngleNormalized;         // pointer previous angle normalized [0,1]
    TouchListener touchListener;
    int mixedColor;                     // current mixed color
    float maxLightness;                 // current maximum lightness

    PointF pointerPosition = new PointF();
    private boolean needReDrawAfterLayout;
    private boolean needReset;
    int ringRadius;
    int ringInnerRadius;
    int ringOuterRadius;
    int pointerRadius;
    int ringThickness;
    int pointerStrokeThickness;

    boolean pointerTouched;

    SharedPreferences preferences;

    {
        ringStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerBounds = new RectF();
    }

    private int shadowPadding;
    private Bitmap shadowBitmap;

    public MixerRingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MixerRingView, 0, 0);

        try
        {
            ringRadius = a.getDimensionPixelSize(R.styleable.MixerRingView_ringRadius, 97);
            ringInnerRadius = a.getDimensionPixelSize(R.styleable.MixerRingView_ringInnerRadius, 97);
            ringOuterRadius = a.getDimensionPixelSize(R.styleable.MixerRingView_ringOuterRadius, 97);
            pointerRadius = a.getDimensionPixelSize(R.styleable.MixerRingView_ringPointerRadius, 26);
            ringThickness = a.getDimensionPixelSize(R.styleable.MixerRingView_ringThickness, 52);
            pointerStrokeThickness = a.getDimensionPixelSize(R.styleable.MixerRingView_ringPointerStrokeThickness, 20);
        }
        finally
        {
            a.recycle();
        }

        ringStrokePaint.setColor(Color.WHITE);
        ringStrokePaint.setStyle(Paint.Style.STROKE);
        ringStrokePaint.setStrokeWidth(pointerStrokeThickness);
        pointerFillPaint.setStyle(Paint.Style.FILL);
        // mixedColor is still 0 here, so the pointer fill starts fully transparent until a color
        // is mixed.
        pointerFillPaint.setColor(mixedColor);
        ringFillPaint.setStyle(Paint.Style.FILL);
        ringOutlinePaint.setStyle(Paint.Style.STROKE);
        ringOutlinePaint.setStrokeWidth(2);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        shadowPadding = (int) this.getResources().getDimension(R.dimen.mixer_ring_shadow_padding);
        shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picker_mixer_shadow);
        initCanvases();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Until the first non-zero size the view is unmeasured, so ringCanvas stays null and
        // onDraw draws nothing.
        initCanvases();
        // Restoring and resetting both place the pointer from getWidth and getHeight. When they
        // are requested before layout, they are deferred to here.
        if (needReDrawAfterLayout)
        {
            restoreState();
            needReDrawAfterLayout = false;
        }
        if (needReset)
        {
            resetPointer();
            needReset = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (ringCanvas != null)
        {
            // The ring bitmap is drawn below the top padding, which is why drawRingSegment
            // subtracts getPaddingTop from pointer coordinates.
            canvas.drawBitmap(mixerBitmap, 0, getPaddingTop(), null);
            canvas.drawCircle(pointerPosition.x, pointerPosition.y, pointerRadius, pointerFillPaint);
            // draw pointer shadow
            canvas.drawBitmap(shadowBitmap, pointerPosition.x - pointerRadius - shadowPadding, pointerPosition.y - pointerRadius - shadowPadding, null);
            // draw pointer stroke
            canvas.drawCircle(pointerPosition.x, pointerPosition.y, pointerRadius, ringStrokePaint);
        }

    }

    /**
     * Initialize both the bitmap and canvas for drawing
     */
    private void initCanvases()
    {
        float measuredW = getMeasuredWidth();
        float measuredH = getMeasuredHeight();
        if (measuredW != 0 && measuredH != 0)
        {
            if (mixerBitmap == null || mixerBitmap.getWidth() != getMeasuredWidth() || mixerBitmap.getHeight() != getMeasuredHeight())
                mixerBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        }
        if (mixerBitmap != null && !mixerBitmap.isRecycled())
        {
            ringCanvas = new Canvas(mixerBitmap);
        }
        // colorAtAngle composites its layers into this 1x1 bitmap and reads the result back as a
        // single pixel.
        pixelBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixelCanvas = new Canvas(pixelBitmap);
    }


    /**
     * Handle touch flow
     *
     * @param event touch event
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        int actionMasked = event.getActionMasked();
        float x, y;

        switch (actionMasked)
        {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                pointerTouched = isNearPointer(x, y);
                if (pointerTouched)
                {
                    if (touchListener != null)
                        touchListener.onTouchStart();
                }
                else
                {
                    // Returning false refuses a touch away from the pointer, so no MOVE or UP from
                    // that gesture arrives here.
                    return handled;
                }
            // ACTION_DOWN falls through, so a touch that grabs the pointer moves it at once.
            case MotionEvent.ACTION_MOVE:
                if (pointerTouched)
                {
                    x = event.getX();
                    y = event.getY();
                    moveToPoint(x, y);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (pointerTouched)
                {
                    // colorData must be set before a drag ends. The listener receives the final
                    // mixed color and its hue.
                    colorData.setColor(mixedColor);
                    Color.colorToHSV(mixedColor, mixedHsv);
                    if (onColorSelectedListener != null)
                        onColorSelectedListener.onColorValuesChanged(mixedColor, mixedHsv[0], false, false, false);
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Move pointer to a given point
     *
     * @param x X coordinate
     * @param y Y coordinate
     */
    private void moveToPoint(float x, float y)
    {
        updateAngleFromTouch(x, y);
        setPointerPosition(pointerCurrentAngleNormalized);
    }

    /**
     * Update angle on touch
     *
     * @param x X coordinate
     * @param y Y coordinate
     */
    private void updateAngleFromTouch(float x, float y)
    {
        previousPointerAngleNormalized = pointerCurrentAngleNormalized;
        float centerX = getWidth() / 2f;
        // The center is offset by the top padding to match setPointerPosition.
        float centerY = getHeight() / 2f + getPaddingTop();
        float deltaX = x - centerX;
        float deltaY = y - centerY;
        float angle = (float) Math.toDegrees( MathUtils.atan2Fast(deltaY, deltaX));
        // An atan2 angle of -180..180 degrees maps to 0..1; for example, 0 degrees gives 0.5 and
        // 90 gives 0.75.
        pointerCurrentAngleNormalized = angleToNormalized(angle);
        preferences.edit().putFloat("pointerAngleNormalized", pointerCurrentAngleNormalized).apply();
        stepAngleChange();
    }

    /**
     * Step changes of angle
     */
    private void stepAngleChange()
    {
        float angleDiff;
        // Takes the shorter way around the 0/1 seam. From 0.95 to 0.05 the diff is 0.1
        // (clockwise), and from 0.05 to 0.95 it is -0.1. Any jump of 0.5 or more is treated as a
        // wrap.
        if (previousPointerAngleNormalized > pointerCurrentAngleNormalized && previousPointerAngleNormalized - pointerCurrentAngleNormalized >= 0.5)
        {
            angleDiff = pointerCurrentAngleNormalized + 1 - previousPointerAngleNormalized;
        }
        else if (previousPointerAngleNormalized < pointerCurrentAngleNormalized && pointerCurrentAngleNormalized - previousPointerAngleNormalized >= 0.5)
        {
            angleDiff = pointerCurrentAngleNormalized - previousPointerAngleNormalized - 1;
        }
        else
        {
            angleDiff = pointerCurrentAngleNormalized - previousPointerAngleNormalized;
        }
        animatePointer(angleDiff, angleDiff > 0);
    }


    /**
     * Walks from the previous angle to previous + angleDiff in steps of T. At each step it paints
     * a ring segment and moves pointerCurrentAngle by angleStep in the direction of travel; a diff
     * of 0.25 takes about 225 steps. The loop runs synchronously, so invalidate only schedules one
     * redraw of the final state.
     */
    private void animatePointer(float angleDiff, boolean isClockwiseRotation)
    {
        float diff = Math.abs(angleDiff);
        float newAngle = MathUtils.lerpInt(0, 360, diff);
        // step size of the normalized angle per iteration
        final float T = 0.0011111111f;
        float angleStep;
        float k = diff / T;
        // A zero diff runs a single step at the current angle, with no change to the angle.
        if (k == 0)
            angleStep = 0;
        else
            angleStep = newAngle / k;
        float end = isClockwiseRotation ? angleDiff : 0;
        for (float t = isClockwiseRotation ? 0 : angleDiff; isClockwiseRotation ? t <= end : t <= 0; t += T)
        {
            // Counter-clockwise, t rises from angleDiff (negative) to 0, so angleDiff - t runs
            // from 0 down to angleDiff. The result may fall outside 0..1: 0.95 + 0.1 = 1.05
            // becomes 198 degrees, the same direction as -162.
            float angleNormalized = isClockwiseRotation ? previousPointerAngleNormalized + t : previousPointerAngleNormalized + (angleDiff - t);
            setPointerPosition(angleNormalized);
            float val = isClockwiseRotation ? pointerCurrentAngle + angleStep : pointerCurrentAngle - angleStep;
            // clamp value
            float locAngleVal = Math.max(0, Math.min(val, 720));
            mixedColor = colorAtAngle(locAngleVal);
            drawRingSegment(normalizedToAngle(angleNormalized), isClockwiseRotation);
            invalidate();
            pointerCurrentAngle = locAngleVal;
        }
        pointerCurrentAngle = Math.max(0, Math.min(pointerCurrentAngle, 720));
        // Stored next to pointerAngleNormalized so that restoreState can rebuild the same mixed
        // color.
        preferences.edit().putFloat("pointerAngle", pointerCurrentAngle).apply();
    }

    /**
     * pointerBounds is moved into bitmap coordinates by removing the top padding. SRC replaces the
     * bitmap pixels instead of blending, so overlapping wedges keep the exact mixed color. With
     * useCenter true, a 180 degree wedge of the pointer circle is filled, starting at the
     * pointer's angle and sweeping in the direction of travel.
     */
    private void drawRingSegment(float angle, boolean isClockwiseRotation)
    {
        pointerBounds.set(pointerPosition.x - pointerRadius, pointerPosition.y - getPaddingTop() - pointerRadius, pointerPosition.x + pointerRadius, pointerPosition.y - getPaddingTop() + pointerRadius);
        pointerFillPaint.setColor(mixedColor);
        ringOutlinePaint.setColor(mixedColor);
        ringFillPaint.setColor(mixedColor);
        ringFillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        int sweep = isClockwiseRotation ? 180 : -180;
        ringCanvas.drawArc(pointerBounds, angle, sweep, true, ringFillPaint);
    }

    /**
     * Let a = angle / 720. Three layers are stacked: the previous color at weight 1 - a, the mixed
     * color at the lightness weight, then the active color at weight a. At 0 the previous layer is
     * opaque and the others are transparent; at 720 the active layer is opaque and covers the
     * rest. The first layer replaces the pixel, so earlier calls do not affect the result.
     */
    private int colorAtAngle(float angle)
    {
        float lightness;
        float angleNormalized = angle / 720.0f;

        // calculate the lightness based on the given angle
        lightness = getLightness(angleNormalized);

        float prevFactor = 1.0f - angleNormalized;
        pixelCanvas.drawColor(Color.argb(MathUtils.lerpInt(0, 255, prevFactor), (int)previousRgb[0], (int)previousRgb[1], (int)previousRgb[2]), PorterDuff.Mode.SRC);
        pixelCanvas.drawColor(Color.argb(MathUtils.lerpInt(0,255,lightness), (int)mixedRgb[0], (int)mixedRgb[1], (int)mixedRgb[2]), PorterDuff.Mode.SRC_OVER);
        pixelCanvas.drawColor(Color.argb(MathUtils.lerpInt(0, 255, angleNormalized), (int) activeRgb[0], (int) activeRgb[1], (int) activeRgb[2]), PorterDuff.Mode.SRC_OVER);
        return pixelBitmap.getPixel(0, 0);
    }

    /**
     * A triangle that rises from 0 at a = 0 to maxLightness at 0.5 and falls back to 0 at 1; for
     * example, maxLightness 0.6 at a = 0.25 gives 0.3. Outside 0..1 the result is 0.
     */
    private float getLightness(float angleNormalized)
    {
        float lightness;// A simple mixing
        if (angleNormalized >= 0.0 && angleNormalized < 0.5)
        {
            lightness = maxLightness/0.5f * angleNormalized;
        }
        else if (angleNormalized <= 1.0 && angleNormalized >= 0.5)
        {
            lightness =  maxLightness - ((maxLightness/0.5f) * (angleNormalized - 0.5f));
        }
        else
        {
            lightness = 0;
        }
        return lightness;
    }




    /**
     * Determine if point is near pointer
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @return touched or not
     */
    private boolean isNearPointer(float x, float y)
    {
        // With a 26 px pointer radius, any touch within 226 px of the pointer center counts.
        // Comparing squared distances avoids a square root.
        float distance = 200;
        return Math.pow(pointerPosition.x - x,2) + Math.pow(pointerPosition.y - y,2) <= Math.pow(pointerRadius + distance,2);
    }

    /**
     * Set pointer position in normalized form [0,1]
     *
     * @param angleNormalized normalized angle
     */
    private void setPointerPosition( float angleNormalized)
    {
        float radians = (float) Math.toRadians(normalizedToAngle(angleNormalized));
        // Uses the same center as updateAngleFromTouch, including the top padding.
        pointerPosition.x = MathUtils.cosFast(radians) * ringRadius + getWidth() / 2;
        pointerPosition.y = MathUtils.sinFast(radians) * ringRadius + getHeight() / 2 + getPaddingTop();
    }

    /**
     * Convert angle in degrees to normalized form [0,1]
     *
     * @param angle angle in degrees
     * @return current angle normalized
     */
    private float angleToNormalized(float angle)
    {
        // Inverse of normalizedToAngle: -180 maps to 0, 0 to 0.5, and 180 to 1.
        return (180f + angle) / 360f;
    }

    /**
     * Convert angle in normalized form[0,1] to degrees
     *
     * @param angleNormalized Angle in normalized form [0,1]
     * @return current angle in degrees
     */
    private float normalizedToAngle(float angleNormalized)
    {
        return angleNormalized * 360f - 180f;
    }

    /**
     * Set colors to be mixed
     *
     * @param previousColor previous color
     * @param activeColor   new selected color
     */
    public void setColors(int previousColor, int activeColor)
    {
        this.previousColor = previousColor;
        this.activeColor = activeColor;
        updateColorChannels();
        invalidate();
    }

    /**
     * resetPointer does nothing before layout; call setNeedReset to defer it to onSizeChanged.
     */
    public void setColorsAndReset(int previousColor, int activeColor)
    {
        setColors(previousColor, activeColor);
        resetPointer();
    }

    /**
     * Helper util to extract the rgb channels of the provided colors
     */
    private void updateColorChannels()
    {
        // Order matters: updateMixedColor reads both rgb arrays filled by the two calls before it.
        updatePreviousRgb();
        updateActiveRgb();
        updateMixedColor();
    }

    /**
     * Extract rgb of the previous color and cache it in it's variable
     */
    private void updatePreviousRgb()
    {
        previousRgb[0] = Color.red(previousColor);
        previousRgb[1] = Color.green(previousColor);
        previousRgb[2] = Color.blue(previousColor);
    }

    /**
     * Extract rgb of the active color and cache it in it's variable
     */
    private void updateActiveRgb()
    {
        activeRgb[0] = Color.red(activeColor);
        activeRgb[1] = Color.green(activeColor);
        activeRgb[2] = Color.blue(activeColor);
    }


    public void resetPointer()
    {
        // Needs the ring canvas and a measured size, because it paints segments and places the
        // pointer from the view size.
        if (ringCanvas == null || getMeasuredHeight() <= 0 || getMeasuredWidth() <= 0) {
            return;
        }

        // When the normalized angle is 0, the default angle is used and the previous angle is set
        // just past it. The sweep below is then 1 - 0.0001 = 0.9999, almost a full clockwise turn.
        if (pointerCurrentAngleNormalized == 0 )
        {
            // set pointer to the default angle
            pointerCurrentAngleNormalized = 0.25f;
            previousPointerAngleNormalized = 0.2501f;
        }
        // The built-up angle restarts at 0 (the previous color), and the sweep repaints the ring
        // from there. When the current and previous angles are equal, the sweep is exactly one
        // turn.
        pointerCurrentAngle = 0;
        setPointerPosition(pointerCurrentAngleNormalized);
        animatePointer(1 - (previousPointerAngleNormalized - pointerCurrentAngleNormalized), true);
        invalidate();
        Color.colorToHSV(mixedColor, mixedHsv);
        colorData.setColor(mixedColor);
        if (onColorSelectedListener != null)
            onColorSelectedListener.onColorValuesChanged(mixedColor, mixedHsv[0], false, false, false);
    }

    public void restoreState()
    {
        // These defaults apply when nothing was stored: blue active, yellow previous, an angle of
        // 360 (the midpoint of 0..720) and the pointer at 0.25.
        activeColor = preferences.getInt("activeColor", Color.BLUE);
        previousColor = preferences.getInt("previousColor", Color.YELLOW);
        pointerCurrentAngle = preferences.getFloat("pointerAngle", 360);
        pointerCurrentAngleNormalized = preferences.getFloat("pointerAngleNormalized", 0.25F);
        setPointerPosition(pointerCurrentAngleNormalized);
        updateColorChannels();
        // Needs updateColorChannels first for mixedRgb and maxLightness. Unlike resetPointer, this
        // notifies neither colorData nor the listener.
        mixedColor = colorAtAngle(pointerCurrentAngle);
        invalidate();
        Color.colorToHSV(mixedColor, mixedHsv);
    }

    public void setNeedReDrawAfterLayout(boolean needReDrawAfterLayout)
    {
        this.needReDrawAfterLayout = needReDrawAfterLayout;
    }

    public void setNeedReset(boolean needReset)
    {
        this.needReset = needReset;
    }

    public float getPointerCurrentAngleNormalized()
    {
        return pointerCurrentAngleNormalized;
    }

    public float getPointerCurrentAngle()
    {
        return pointerCurrentAngle;
    }

    /**
     * Sums both converted colors and scales them so the largest channel becomes 255; for example,
     * sums (200, 100, 50) give (255, 127, 63).
     */
    private void updateMixedColor()
    {
        float[] result1 = new float[3];
        ColorConversions.hsvToRgbLower(previousRgb, result1);
        float[] result2 = new float[3];
        ColorConversions.hsvToRgbLower(activeRgb, result2);
        float[] averageRgb = new float[3];
        float sumR = result1[0] + result2[0];
        float sumG = result1[1] + result2[1];
        float sumB = result1[2] + result2[2];
        float max = Math.max(Math.max(sumR, sumG), sumB);
        averageRgb[0] = (float) Math.floor((sumR / max) * 255.0);
        averageRgb[1] = (float) Math.floor((sumG / max) * 255.0);
        averageRgb[2] = (float) Math.floor((sumB / max) * 255.0);
        ColorConversions.hsvToRgbUpper(averageRgb, mixedRgb);
        updateLightness();
    }

    public int getMixedColor()
    {
        return mixedColor;
    }

    public int getMixerRingRadius()
    {
        return ringRadius;
    }

    public int getMixerRingInnerRadius()
    {
        return ringInnerRadius;
    }

    public int getMixerRingOuterRadius()
    {
        return ringOuterRadius;
    }

    /**
     * The rgbToHsv output array is the first argument. maxLightness is the mean of component 2 of
     * both colors, minus 0.2 and floored at 0; for example, 0.9 and 0.5 give 0.5.
     */
    private void updateLightness()
    {
        float[] previousColorHsv = new float[3];
        ColorConversions.rgbToHsv(previousColorHsv, previousRgb);
        float previousLightness = previousColorHsv[2];

        float[] activeColorHsv = new float[3];
        ColorConversions.rgbToHsv(activeColorHsv, activeRgb);
        float activeColorLightness = activeColorHsv[2];
        maxLightness = ((previousLightness + activeColorLightness) / 2.0f) - 0.2f;
        if (maxLightness < 0)
            maxLightness = 0;
    }

    public void setColorData(ColorData colorData)
    {
        this.colorData = colorData;
    }

    public void setOnColorSelectedListener(ColorData.ColorChangeListener onColorSelectedListener) { this.onColorSelectedListener = onColorSelectedListener; }

    public void setTouchListener(TouchListener touchListener)
    {
        this.touchListener = touchListener;
    }
}
