/*
 * Swallows every touch on a view by reporting each event as handled.
 */
package garteto.drawui;

import android.view.MotionEvent;
import android.view.View;

public class ConsumeTouchListener implements View.OnTouchListener{

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

}
