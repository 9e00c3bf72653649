package com.telnevia.artboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar turned to run bottom-to-top. Width and height are swapped in sizing and measuring, and
 * the canvas is rotated when drawing.
 */
public class VerticalSeekBar extends SeekBar {
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Swap width and height so the bar is laid out vertically.
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Swap the value to have a high vertical value.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);

        // Swap width and height.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    // Rotating the current canvas before having the onDraw() method implemented.
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the -90 degree rotation the track lies above the view, so shifting by the height
        // brings it back into view.
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    // Manage the touch event for the seekbar.
    // The laws of interaction are the same, there is simply an axis change.
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top of the view maps to max and the bottom to 0. With max 100, height 400
                // and y 100, progress is 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Runs the swapped size pass again so the thumb follows the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            default:
                break;
        }
        // While enabled, every event is consumed, including ones not handled above.
        return true;
    }
}
