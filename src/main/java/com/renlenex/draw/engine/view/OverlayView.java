/*
 * View whose drawing is handed to a CanvasDrawer that can be swapped at runtime.
 */
package com.renlenex.draw.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {

    public interface CanvasDrawer {

        void draw(Canvas canvas);
    }

    private CanvasDrawer drawer;

    public OverlayView(Context context) {
        super(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawer(CanvasDrawer drawer) {
        this.drawer = drawer;
        // Requests a redraw so the new drawer takes effect without waiting for another trigger.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no drawer set, only the base View drawing happens.
        if(drawer != null) {
            drawer.draw(canvas);
        }
    }
}
