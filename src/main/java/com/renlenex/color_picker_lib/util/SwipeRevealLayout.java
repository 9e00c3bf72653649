/*
 * A ViewDragHelper moves the last child horizontally between left 0 (shut) and minus the first
 * child's width (open). Its callback keeps the open flag and the public state in step and reports
 * each move to the swipe listener. open(), close() and onLayout share the open flag, so a row
 * opened before layout is put in place once it is laid out. computeScroll keeps an animated settle
 * going frame by frame.
 */
package com.renlenex.color_picker_lib.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row whose top child slides left under the finger to reveal the child beneath it (the
 * palette rows' buttons). It settles open or shut, and tells its listeners the drag state and the
 * slide.
 */
public class SwipeRevealLayout extends FrameLayout {
    public static final int STATE_CLOSE = 0;
    public static final int STATE_CLOSING = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_OPENING = 3;
    /**
     * The public states run from shut (0) to dragging (4), and setState tells the listener only
     * when the state actually changes.
     */
    public static final int STATE_DRAGGING = 4;

    public interface DragStateListener {
        void onDragStateChanged(int state);
    }

    public interface TouchListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    private final ViewDragHelper dragHelper;
    private DragStateListener dragStateListener;
    private TouchListener swipeListener;
    private boolean lockDrag;
    /**
     * The position the row is heading for or resting at: set by open(), close() and the release of
     * a drag, and read by onLayout and the state mapping.
     */
    private boolean open;
    /**
     * Stays false until the first layout; until then moves jump instead of animating, and
     * shouldRequestLayout returns true.
     */
    private boolean laidOut;
    private int state = STATE_CLOSE;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the top child can be grabbed, and no child can be while drag is locked.
                return !lockDrag && child == mainView();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the sliding child between fully open and shut. For example, with a 200 px
                // reveal width, left -250 becomes -200 and left 30 becomes 0.
                return Math.max(-revealWidth(), Math.min(0, left));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return revealWidth();
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                // Any leftward fling opens and any rightward fling shuts. With no fling, the row
                // opens past halfway: for width 200, left -120 opens (120 > 100) and -80 shuts.
                boolean toOpen = xvel < 0 || (xvel == 0 && -child.getLeft() > revealWidth() / 2);
                open = toOpen;
                dragHelper.settleCapturedViewAt(toOpen ? -revealWidth() : 0, child.getTop());
                ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                int width = revealWidth();
                // A zero width would make the slide offset divide by zero, so nothing is reported
                // then.
                if (swipeListener != null && width > 0) {
                    if (left == 0) {
                        swipeListener.onClosed(SwipeRevealLayout.this);
                    } else if (left == -width) {
                        swipeListener.onOpened(SwipeRevealLayout.this);
                    } else {
                        // The fraction revealed, from 0 to 1. For example, left -50 with width 200
                        // gives 0.25.
                        swipeListener.onSlide(SwipeRevealLayout.this, -left / (float) width);
                    }
                }
            }

            @Override
            public void onViewDragStateChanged(int dragState) {
                // Settling and idle pick opening/open or closing/shut from the open flag, so that
                // flag must be set before the settle starts.
                if (dragState == ViewDragHelper.STATE_DRAGGING) {
                    setState(STATE_DRAGGING);
                } else if (dragState == ViewDragHelper.STATE_SETTLING) {
                    setState(open ? STATE_OPENING : STATE_CLOSING);
                } else {
                    setState(open ? STATE_OPEN : STATE_CLOSE);
                }
            }
        });
    }

    private View mainView() {
        // The last child is the one drawn on top.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int revealWidth() {
        // With a single child the reveal width is 0, so the row cannot slide.
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (dragStateListener != null) {
                dragStateListener.onDragStateChanged(newState);
            }
        }
    }

    public void setDragStateChangeListener(DragStateListener listener) {
        dragStateListener = listener;
    }

    public void setSwipeListener(TouchListener listener) {
        swipeListener = listener;
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    /** Whether the row was opened or shut before it had a size, so its place waits for a layout. */
    public boolean shouldRequestLayout() {
        return !laidOut;
    }

    /** Stops a drag or settle under way where it is. */
    public void abort() {
        dragHelper.abort();
    }

    public void open(boolean animate) {
        open = true;
        moveTo(-revealWidth(), animate, STATE_OPEN);
    }

    public void close(boolean animate) {
        open = false;
        moveTo(0, animate, STATE_CLOSE);
    }

    /**
     * Animates only once laid out. Otherwise it stops any settle, jumps to the target and sets the
     * final state at once. On the animated path the drag callback sets the state instead.
     */
    private void moveTo(int left, boolean animate, int finalState) {
        View main = mainView();
        if (main == null) {
            return;
        }
        if (animate && laidOut) {
            if (dragHelper.smoothSlideViewTo(main, left, main.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            dragHelper.abort();
            main.offsetLeftAndRight(left - main.getLeft());
            setState(finalState);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        laidOut = true;
        View main = mainView();
        if (main != null && open) {
            // super.onLayout puts the children back at their natural place, so an open row is
            // moved left again here.
            main.offsetLeftAndRight(-revealWidth() - main.getLeft());
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves the settle one step and asks for another frame until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returns true so the rest of the gesture keeps coming here.
        return true;
    }
}
