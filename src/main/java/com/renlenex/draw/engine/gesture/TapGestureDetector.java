package com.renlenex.draw.engine.gesture;

import android.view.MotionEvent;

/**
 * Reports a tap: one finger down and up again without moving further than the slop, so a tap on
 * the canvas leaves one stamp where a stroke would leave none.
 */
public class TapGestureDetector extends GestureDetector {
    public interface Listener {
        void onTapStart(float x, float y);
    }

    private final Listener listener;
    private final float slop;
    private float downX;
    private float downY;

    public TapGestureDetector(Listener listener, float slop) {
        this.listener = listener;
        this.slop = slop;
    }

    @Override
    public void handleEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                state = GestureDetectorState.POSSIBLE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                state = GestureDetectorState.DEFAULT;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    state = GestureDetectorState.DEFAULT;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (state == GestureDetectorState.POSSIBLE) {
                    listener.onTapStart(downX, downY);
                }
                state = GestureDetectorState.DEFAULT;
                break;
        }
    }
}
