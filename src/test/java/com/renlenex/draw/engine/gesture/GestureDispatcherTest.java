/*
 * Drives a GestureDispatcher with MotionEvents built in the test and checks which detector
 * listeners fire. The one-finger detector's callbacks are logged as strings into calls, and the
 * two-finger gesture logs into its own list. In the second test an ExclusiveGesture joins the two
 * detectors: the pinch must be reported while the one-finger detector reports nothing at all.
 * JUnit makes a new instance for each test method, so every test starts with fresh fields and an
 * empty log.
 */
package com.renlenex.draw.engine.gesture;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureDispatcherTest {
    /**
     * Each one-finger callback appends one entry in call order, so the list's toString can be
     * compared with the whole expected sequence at once.
     */
    private final List<String> calls = new ArrayList<>();
    private final GestureDispatcher dispatcher = new GestureDispatcher();
    private final SinglePointGestureDetector finger = new SinglePointGestureDetector();

    public GestureDispatcherTest() {
        finger.setListener(new SinglePointGestureDetector.SinglePointListener() {
            public void onEnd() { calls.add("end"); }
            public void onStart(PointF p) { calls.add("start " + p.x + "," + p.y); }
            public void onMove(PointF p) { calls.add("move " + p.x + "," + p.y); }
        });
        finger.setArmed(true);
    }

    /**
     * Takes x,y pairs and makes one pointer for each pair, with ids 0, 1, ... in order;
     * event(ACTION_MOVE, 30, 30, 80, 80) gives two pointers at (30,30) and (80,80). An odd
     * trailing value is dropped by the integer division. Down time and event time are both the
     * current uptime.
     */
    private static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void oneFingerDragIsReportedFromStartToEnd() {
        dispatcher.addDetector(finger);
        dispatcher.dispatch(event(MotionEvent.ACTION_DOWN, 10, 10));
        dispatcher.dispatch(event(MotionEvent.ACTION_MOVE, 12, 15));
        dispatcher.dispatch(event(MotionEvent.ACTION_MOVE, 20, 30));
        dispatcher.dispatch(event(MotionEvent.ACTION_UP, 20, 30));
        // The start is reported at the first move (12,15), not at the down point (10,10), and the
        // up at (20,30) ends the drag without another move.
        assertEquals("[start 12.0,15.0, move 20.0,30.0, end]", calls.toString());
    }

    @Test
    public void twoFingersTakeOverFromTheOneFingerDetector() {
        final List<String> pinch = new ArrayList<>();
        TwoFingerGesture twoFingers = new TwoFingerGesture(new TwoFingerGesture.TwoFingerListener() {
            public void onReset() { }
            public void onStart(PointF a, PointF b) { pinch.add("start"); }
            public void onMove(PointF a, PointF b) { pinch.add("move"); }
            public void onEnd(PointF a, PointF b) { pinch.add("end"); }
        }, 1);
        dispatcher.addDetector(twoFingers);
        dispatcher.addDetector(finger);
        dispatcher.addDependent(new ExclusiveGesture(twoFingers, finger));
        dispatcher.dispatch(event(MotionEvent.ACTION_DOWN, 10, 10));
        // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so the event says the second
        // of its two pointers went down.
        dispatcher.dispatch(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 50, 50));
        dispatcher.dispatch(event(MotionEvent.ACTION_MOVE, 30, 30, 80, 80));
        dispatcher.dispatch(event(MotionEvent.ACTION_MOVE, 40, 40, 90, 90));
        assertEquals("[start, move]", pinch.toString());
        // The first down had a single finger, yet the one-finger detector logged nothing, not even
        // a start.
        assertEquals(0, calls.size());
    }
}
