/*
 * Shows a saturation/value square rotated 45 degrees into a diamond and picks saturation and value
 * from touches on it. onSizeChanged builds a rotate-and-translate matrix and its inverse; onDraw
 * draws the square in its own unrotated coordinates through that matrix, and onTouchEvent maps
 * touches back through the inverse, so both work where x is saturation times width and y is one
 * minus value, times height. Touches write into the shared ColorData and notify it, and as its
 * listener the view rebuilds the hue shader and pointer on each change. setColorData must run
 * before the first size change or touch, since both read colorData.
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
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import garteto.colorpicker.R;

public class SaturationValueDiamondView extends View implements ColorData.ColorListener
{
    private RectF diamondBounds;
    private ColorData colorData;
    private TouchListener touchListener;

    /**
     * Maps square coordinates to view coordinates: a 45 degree turn about the square's center,
     * then a shift that centers it in the view below the top padding.
     */
    private Matrix transformMatrix = new Matrix();
    Matrix inverseMatrix = new Matrix();
    /**
     * Holds the pointer in square coordinates; touch handling overwrites it with the mapped touch
     * point.
     */
    private float[] touchPoint= new float[2];
    private float pointerBaseRadius;
    private float pointerZoomRadius;
    private float pointerThickness;
    private float diamondWidth;
    private float diamondHeight;
    private Paint diamondPaint;
    private Paint pointerStrokePaint;
    private Paint pointerFillPaint;
    private int shadowPadding;
    private Bitmap pointerShadow;
    private Bitmap pointerShadowZoom;
    /**
     * Swapped between the base and zoom shadow while a finger is down, together with
     * currentPointerRadius.
     */
    private Bitmap currentShadow;
    private float currentPointerRadius;


    public SaturationValueDiamondView(Context context)
    {
        this(context, null);
    }


    public SaturationValueDiamondView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public SaturationValueDiamondView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SaturationValueDiamondView, 0, 0);

        try
        {
            // The defaults are in pixels and apply only when the attribute is absent.
            pointerBaseRadius = a.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_pointer_radius,15);
            pointerZoomRadius = a.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_pointer_radius_zoom,20);
            pointerThickness = a.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_pointer_thickness,3);
            diamondWidth = a.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_diamond_width,1300);
            diamondHeight = a.getDimensionPixelSize(R.styleable.SaturationValueDiamondView_sv_diamond_height,1300);
        }
        finally
        {
            a.recycle();
        }

        // create diamond paint
        {
            diamondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            diamondPaint.setColor(Color.BLUE);
            diamondPaint.setStyle(Paint.Style.FILL);
        }

        // create pointer stroke paint
        {
            pointerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pointerStrokePaint.setColor(Color.WHITE);
            pointerStrokePaint.setStyle(Paint.Style.STROKE);
            pointerStrokePaint.setStrokeWidth(pointerThickness);
        }

        // create pointer fill paint
        pointerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerFillPaint.setStyle(Paint.Style.FILL);
        shadowPadding = (int) this.getResources().getDimension(R.dimen.saturation_diamond_shadow_padding);
        pointerShadow = BitmapFactory.decodeResource(getResources(), R.drawable.picker_shadow_td);
        pointerShadowZoom = BitmapFactory.decodeResource(getResources(), R.drawable.picker_shadow_td_zoom);
        currentShadow = pointerShadow;
        currentPointerRadius = pointerBaseRadius;
    }


    public void setColorData(ColorData colorData)
    {
        this.colorData = colorData;
        this.colorData.addListener(this);
        pointerFillPaint.setColor(colorData.getColor());
    }



    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.setMatrix(transformMatrix);

        // draw diamond
        canvas.drawRect(diamondBounds, diamondPaint);

        // draw pointer
        canvas.drawCircle(touchPoint[0], touchPoint[1], currentPointerRadius - pointerThickness / 2f, pointerFillPaint);
        // draw shadow
        canvas.drawBitmap(currentShadow, touchPoint[0] - currentPointerRadius - shadowPadding, touchPoint[1] - currentPointerRadius - shadowPadding, null);
        // draw pointer circle stroke
        canvas.drawCircle(touchPoint[0], touchPoint[1], currentPointerRadius - pointerThickness / 2f, pointerStrokePaint);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // The square's size comes from the attributes, not from the view size, so a resize only
        // moves it.
        diamondBounds = new RectF(0, 0, diamondWidth, diamondHeight);

        transformMatrix.setRotate(45, diamondBounds.centerX(), diamondBounds.centerY());
        // Applied after the rotation, so it shifts the turned square; a 1500 by 1500 view with a
        // 1300 square and no padding moves it by 100 on each axis.
        transformMatrix.postTranslate((getWidth() - diamondWidth) / 2f, (getHeight() - diamondHeight) / 2f + getPaddingTop());
        transformMatrix.invert(inverseMatrix);
        setNewShader();
        updatePointerPosition();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();
        // Maps the touch in place into square coordinates so it can be compared with
        // diamondBounds.
        inverseMatrix.mapPoints(touchPoint);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A down outside the square returns false, so the view receives no further events
                // of that gesture.
                if (touchPoint[0]  > diamondBounds.right || touchPoint[0]  < diamondBounds.left ||
                        touchPoint[1]  > diamondBounds.bottom || touchPoint[1]  < diamondBounds.top)
                    return false;
                if (touchListener != null)
                    touchListener.onTouchStart();
                currentPointerRadius = pointerZoomRadius;
                currentShadow = pointerShadowZoom;
                updateColorFromTouch();
                return true;
            }

            case MotionEvent.ACTION_MOVE:
            {
                updateColorFromTouch();
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                currentPointerRadius = pointerBaseRadius;
                currentShadow = pointerShadow;

                invalidate();
                colorData.notifyColorChangeEnded(true, true);
                break;
            }
            default:
                break;
        }

        return true;
    }


    private void updateColorFromTouch()
    {
        // Points past the left or bottom edge are clamped 0.01 inside, so dragging out that way
        // gives saturation or value slightly above 0 instead of exactly 0.
        if (touchPoint[0]  > diamondBounds.right)
        {
            touchPoint[0] = diamondBounds.right;
        }
        else if (touchPoint[0]  < diamondBounds.left)
            touchPoint[0]  = diamondBounds.left + 0.01f;

        if (touchPoint[1]  > diamondBounds.bottom)
        {
             touchPoint[1]  = diamondBounds.bottom - 0.01f;
        }
        else if (touchPoint[1]  < diamondBounds.top)
        {
            touchPoint[1]  = diamondBounds.top;
        }

        // Top maps to value 1 and left to saturation 0; in a 1300 square, the point (325, 975)
        // gives saturation 0.25 and value 0.25.
        float value = 1.0f - touchPoint[1] / (diamondHeight);
        float saturation = touchPoint[0] / (diamondWidth);
        // Both components are set before a single notification, so listeners see one change per
        // move.
        colorData.setValue(value);
        colorData.setSaturation(saturation);

        colorData.notifyColorChanged();

        pointerFillPaint.setColor(colorData.getColor());
        invalidate();
    }

    public void setTouchListener(TouchListener l)
    {
        touchListener = l;
    }

    public void setNewShader()
    {
        if (isInEditMode() || diamondBounds == null)
            return;

        // Multiplying a white-to-black vertical ramp with a white-to-pure-hue horizontal ramp
        // makes the top-left corner white, the top-right the pure hue and the bottom edge black.
        final Shader rgbAxisShader = new LinearGradient(diamondBounds.left, diamondBounds.top, diamondBounds.left, diamondBounds.bottom, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        final Shader hueSVAxisShader = new LinearGradient(diamondBounds.left, diamondBounds.top, diamondBounds.right, diamondBounds.top, 0xFFFFFFFF,
                Color.HSVToColor(new float[]{colorData.getHue(), 1, 1}), Shader.TileMode.CLAMP);
        final ComposeShader gradient = new ComposeShader(rgbAxisShader, hueSVAxisShader, PorterDuff.Mode.MULTIPLY);
        diamondPaint.setShader(gradient);
    }

    @Override
    public void onColorChangeEnded(int color, boolean valueChanged, boolean saturationChanged)
    {
        refreshColor();
    }

    @Override
    public void onColorChanged(int color)
    {
        refreshColor();
    }

    /**
     * Runs for both change events because the hue, and so the shader, may have changed as well as
     * the pointer.
     */
    private void refreshColor()
    {
        setNewShader();
        updatePointerPosition();
        pointerFillPaint.setColor(colorData.getColor());
        invalidate();
    }

    /**
     * The inverse of the mapping in updateColorFromTouch; in edit mode it returns early and leaves
     * touchPoint unchanged.
     */
    private void updatePointerPosition()
    {
        if (isInEditMode())
            return;
        touchPoint[0] = colorData.getSaturation() * diamondWidth;
        touchPoint[1] = (1 - colorData.getValue()) * diamondHeight;
    }

}
