/*
 * A ViewPager that can limit paging gestures to one horizontal direction or block them entirely.
 * Both onInterceptTouchEvent and onTouchEvent ask isSwipeAllowed first and pass the event on to
 * ViewPager only when it returns true, so a rejected move is neither intercepted nor handled. The
 * x position of the last ACTION_DOWN is kept between calls and compared with each later
 * ACTION_MOVE.
 */
package com.renlenex.color_picker_lib.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableResizeableViewPager extends ViewPager {

    public enum SwipeDirection {
        ALL, LEFT, RIGHT, NONE;
    }

    private SwipeDirection allowedSwipeDirection = SwipeDirection.ALL;
    private int visibleChildPosition = 0;

    public LockableResizeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float touchStartX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean superNeeded = isSwipeAllowed(event);
        if (superNeeded) {
            return super.onTouchEvent(event);
        }
        // Reached only when superNeeded is false, so the rejected event is reported as not
        // consumed.
        return superNeeded;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean superNeeded = isSwipeAllowed(event);
        if (superNeeded) {
            return super.onInterceptTouchEvent(event);
        }

        return superNeeded;
    }

    public void setPagerVisibleChildPosition(int visibleChildPosition) {
        this.visibleChildPosition = visibleChildPosition;
    }

    private boolean isSwipeAllowed(MotionEvent event) {

        if (this.allowedSwipeDirection == SwipeDirection.ALL) return true;

        if (this.allowedSwipeDirection == SwipeDirection.NONE) return false;

        // The down position is recorded only when the direction is LEFT or RIGHT, because ALL and
        // NONE return earlier; other actions such as ACTION_UP fall through to true.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            touchStartX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float direction = event.getX() - touchStartX;


                // Example with RIGHT: down at x=100 and a move to x=130 gives 30, which is
                // positive, so the move is rejected; a move to x=70 gives -30 and passes.
                if (direction > 0 && (this.allowedSwipeDirection == SwipeDirection.RIGHT)) {
                    // movement to the right is rejected
                    return false;
                } else if (direction < 0 && (this.allowedSwipeDirection == SwipeDirection.LEFT)) {
                    // movement to the left is rejected
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return true;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.allowedSwipeDirection = direction;
    }
}
