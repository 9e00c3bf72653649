/*
 * Lets a view be dragged downward and reports a swipe once the drag passes the
 * scroll_size_to_close_tool dimension, calling onSwipeDown or onSwipeUp for subclasses to act on.
 * A down event records the view's position and height and resets the flags. Moves shift the view
 * only while the finger is below its start point. A release puts the view back unless a swipe has
 * already fired.
 */
package garteto.drawui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.hdsldjjf.hfskfs.R;

public abstract class SwipeDismissTouchListener implements View.OnTouchListener {

    private Context context;

    private int originalY;
    private int originalHeight;
    private int startY;
    private int currentY;
    private boolean movingDown;
    private boolean dismissed;

    public SwipeDismissTouchListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        currentY = (int)event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                originalY = (int)view.getY();
                originalHeight = view.getHeight();
                startY = currentY;
                dismissed = false;
                movingDown = false;
                // falls through: reapplies the stored position and height
            }

            case MotionEvent.ACTION_UP: {
                if (!dismissed) {
                    view.setY(originalY);
                    view.getLayoutParams().height = originalHeight;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (dismissed) {
                    return false;
                }
                int newY = (int) view.getY();
                // Direction is judged from the touch start, not from the last move, so a finger
                // back above startY counts as moving up even after a downward drag.
                movingDown = startY <= currentY;
                if (movingDown){
                    // Compares the view's offset as set by the previous move, which lags one event
                    // behind the finger.
                    if (Math.abs(originalY - newY) > context.getResources().getDimension(R.dimen.scroll_size_to_close_tool)) {
                        dismissed = true;
                        onSwipeDown();
                        return false;
                    }
                    int deltay = (currentY - startY);
                    view.setY(originalY + deltay);
                } else {
                    // Upward swipes use the finger's raw distance because the view is never moved
                    // up.
                    if (Math.abs(currentY - startY)  > context.getResources().getDimension(R.dimen.scroll_size_to_close_tool)){
                        dismissed = true;
                        onSwipeUp();
                        return false;
                    }
                }
                break;
            }
        }
        return true;
    }
    public abstract void onSwipeDown();
    public abstract void onSwipeUp();
}
