/*
 * Renders a ShapeModel through its SVG icon and redraws as the model's nodes change. setShape
 * moves the listener from the previous model to the new one. It reloads the Svg only when there
 * was no previous model or the shape type differs. Node changes redraw at most once per 32 ms,
 * while commits redraw immediately. onDraw hands the Svg, the model, the size reduced by the
 * margin, the margin and the color to SvgCanvasObject.drawShape.
 */
package com.telnevia.artboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.draw.engine.canvasobjects.SvgCanvasObject;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.util.svg.Svg;

import garteto.property.FloatRangeProperty;

public class ShapePreview extends View {

    /**
     * The fill color passed to drawShape on every draw; there is no setter for it here.
     */
    private int shapeColor = Color.parseColor("#4d4d4f");
    private long lastInvalidateTime;
    private Svg svg;
    private int margin;
    private ShapeModel shape;

    public ShapePreview(Context context) {
        super(context);
    }

    public ShapePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void invalidateThrottled(boolean force) {
        long currentTime = System.currentTimeMillis();
        // Example: a change at 0 ms invalidates, one at 20 ms is skipped, and one at 40 ms
        // invalidates again. force bypasses the check and still resets the timer.
        if (force || currentTime - lastInvalidateTime >= 32) {
            invalidate();
            lastInvalidateTime = currentTime;
        }
    }

    ShapeModel.ShapeListener shapeListener = new ShapeModel.ShapeListener() {
        @Override
        public void onNodeChanged(ShapeModel shape, FloatRangeProperty node) {
            invalidateThrottled(false);
        }

        @Override
        public void onNodeCommitted(ShapeModel shape, FloatRangeProperty node) {
            // Commits always redraw, so the throttle never drops one.
            invalidateThrottled(true);
        }

        @Override
        public void onChanged(ShapeModel shape) {
        }
    };


    /**
     * Applied on the next draw; this setter does not invalidate.
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setShape(ShapeModel shape) {
        // Detaching from the old model stops its changes from redrawing this view after the
        // switch.
        if (this.shape != null) {
            this.shape.removeListener(shapeListener);
            // The new shape must be non-null, since its type is read here. A same-type shape
            // reuses the already loaded Svg.
            if (!this.shape.getType().equals(shape.getType())) {
                // svg needs to be reloaded
                svg = new Svg(getContext(), shape.getIconPath());
            }
        } else {
            svg = new Svg(getContext(), shape.getIconPath());
        }
        this.shape = shape;
        this.shape.addListener(shapeListener);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setShape has run and the view has been laid out with a height
        // above 9.
        if (svg != null && shape != null && getWidth() > 0 && getHeight() > 9) {
            // Example: a 200 × 120 view with margin 10 is drawn into 190 × 110, with the margin
            // also passed through.
            SvgCanvasObject.drawShape(svg, shape, canvas, getWidth() - margin, getHeight() - margin, margin, shapeColor);
        }
    }

}
