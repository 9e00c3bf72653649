/*
 * Drives a laid-out 200 by 200 DrawingView with synthetic MotionEvents and reads the engine's
 * answers through commands whose callbacks fill one-element arrays or the actions field. pass
 * moves Robolectric's clock and real time together, so the main looper and other threads both
 * advance. settle pumps both and refreshes the action count that tests compare before and after a
 * gesture. Beyond counts, the tests check the camera zoom, the project's logged actions and a
 * thumbnail bitmap's size.
 */
package garteto.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.Configuration;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.DrawingEngineFactory;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import garteto.history.ActionLog;
import garteto.library.BrushManager;
import garteto.undo.BrushStrokeAction;
import garteto.undo.StrokeAction;
import garteto.undo.UndoAction;

/** Strokes drawn by touch on the canvas, through the engine and BrushStroke, for each brush type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrushStrokeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int actions;

    /**
     * Two rounds, each letting 20 frames of 16 ms (320 ms) pass and then asking the engine for its
     * action count, waiting up to 10 s of real time for the answer while idling the main looper.
     * On timeout it returns quietly and leaves actions stale, so the caller's assertEquals is what
     * fails.
     */
    private void settle(DrawingEngine engine, DrawingView view) throws Exception {
        final boolean[] done = {false};
        for (int round = 0; round < 2; round++) {
            // Reset so the second round waits for its own answer.
            done[0] = false;
            for (int i = 0; i < 20; i++) pass(16);
            engine.applyCommand(Command.getActionsCount(new Callback2<Integer>() {
                public void accept(Integer count) {
                    actions = count;
                    done[0] = true;
                }
            }));
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
    }

    /** Lets the given milliseconds pass on Robolectric's clock, which the render thread's delays follow. */
    private static void pass(long millis) throws InterruptedException {
        // idleFor advances the fake clock and runs what falls due on the main looper; the sleep
        // gives other threads the same span of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    /** A finger's stroke, its events as far apart in time as a device gives them. */
    private static void stroke(DrawingView view, float fromX, float fromY, float toX, float toY) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Ten moves at t = 0.1 to 1.0, 16 ms apart; for 20,30 to 150,120, i = 5 gives 85,75. The
        // up comes at down + 200, 40 ms after the last move.
        for (int i = 1; i <= 10; i++) {
            float t = i / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, 0));
            pass(16);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Pointer ids are 0 and 1; the numbers after the coordinates are meta state, button state, x
     * and y precision, device, edge flags, source and flags.
     */
    private static MotionEvent twoFingers(long down, long time, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Returns -1 if the engine has not answered within 100 passes of 16 ms, 1.6 s.
     */
    private float zoom(DrawingEngine engine) throws Exception {
        final float[] zoom = {-1};
        engine.applyCommand(Command.getCameraZoom(new Callback2<Float>() {
            public void accept(Float value) {
                zoom[0] = value;
            }
        }));
        for (int i = 0; i < 100 && zoom[0] < 0; i++) pass(16);
        return zoom[0];
    }

    @Test
    public void pinchZoomsTheViewAndATapLeavesADab() throws Exception {
        DrawEngine.init(app);
        DrawingView view = new DrawingView(app, null);
        view.layout(0, 0, 200, 200);
        DrawingEngine engine = DrawingEngineFactory.create(new Configuration.Builder(new Size(200, 200)).build(), view, null, null);
        engine.applyCommand(Command.setBrush(new BrushManager(app, null).getGroupActiveBrush("drawer_basic")));
        settle(engine, view);
        float before = zoom(engine);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 80, 100, 0));
        // The fingers start 40 apart at 80 and 120; the fifth move puts them at 30 and 170, 140
        // apart, a 3.5 times spread against the 1.5 the assertion needs.
        view.dispatchTouchEvent(twoFingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 100, 120, 100));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(twoFingers(down, down + 10 + 16 * i, MotionEvent.ACTION_MOVE, 80 - 10 * i, 100, 120 + 10 * i, 100));
            pass(16);
        }
        settle(engine, view);
        assertTrue(zoom(engine) > before * 1.5f);
        int afterPinch = actions;

        // A down and up 50 ms apart at one point must add exactly one action to the count taken
        // after the pinch.
        down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        settle(engine, view);
        assertEquals(afterPinch + 1, actions);
    }

    @Test
    public void strokesOfEveryBrushTypeAreLoggedWithTheirPoints() throws Exception {
        DrawEngine.init(app);
        DrawingView view = new DrawingView(app, null);
        view.layout(0, 0, 200, 200);
        DrawingEngine engine = DrawingEngineFactory.create(new Configuration.Builder(new Size(200, 200)).build(), view, null, null);
        BrushManager brushes = new BrushManager(app, null);
        settle(engine, view);
        int expected = actions;
        // marker, texture, smudge and blur brushes
        for (String id : new String[] {"drawer_basic", "drawer_artistic", "smudge_basic", "smudge_shape"}) {
            engine.applyCommand(Command.setBrush(brushes.getGroupActiveBrush(id)));
            stroke(view, 20, 30, 150, 120);
            settle(engine, view);
            assertEquals(id, ++expected, actions);
        }
        // Horizontal symmetry about 100,100; the mirrored stroke still adds one action.
        engine.applyCommand(Command.setSymmetry(SymmetryMode.HORIZONTAL, new PointF(100, 100), 0, null));
        engine.applyCommand(Command.setBrush(brushes.getGroupActiveBrush("drawer_basic")));
        stroke(view, 20, 30, 80, 150);
        settle(engine, view);
        assertEquals(++expected, actions);

        Thread.sleep(300);
        Project project = DrawEngine.getProjects().get(0);
        List<UndoAction> logged = new ActionLog(project).loadActionsStrict(app, 0, null);
        // Entry 1 is the loop's first stroke, drawn with drawer_basic. Its straight run from 20,30
        // to 150,120 is about 158 view pixels (square root of 130² + 90²), so the bound of 100
        // leaves slack.
        assertTrue(logged.get(1) instanceof BrushStrokeAction);
        assertEquals("drawer_basic", ((BrushStrokeAction) logged.get(1)).getBrushState().name);
        assertTrue(((BrushStrokeAction) logged.get(1)).getPath().getLength() > 100);
        StrokeAction mirrored = (StrokeAction) logged.get(logged.size() - 1);
        assertEquals(SymmetryMode.HORIZONTAL, mirrored.getSymmetryMode());
        assertEquals(2, mirrored.getMirrors().length);
    }

    @Test
    public void aBrushThumbnailIsDrawnAtTheAskedSize() throws Exception {
        DrawEngine.init(app);
        DrawingView view = new DrawingView(app, null);
        view.layout(0, 0, 200, 200);
        DrawingEngine engine = DrawingEngineFactory.create(new Configuration.Builder(new Size(200, 200)).build(), view, null, null);
        BezierCurve curve = new BezierCurve();
        // Points run at x 20 to 110, with y 25 for odd i and 20 for even i, 16 ms apart, all
        // inside the 120 by 40 thumbnail asked for below.
        curve.start(10, 20, 0, 1);
        for (int i = 1; i <= 10; i++) {
            curve.addSmoothPoint(10 + 10 * i, 20 + (i % 2) * 5, 1, i * 16);
        }
        final Bitmap[] thumbnail = {null};
        engine.applyCommand(Command.createBrushThumbnail(new BrushManager(app, null).getGroupActiveBrush("drawer_artistic"),
                curve, 0xFF4D4D4F, true, new Size(120, 40), new Callback2<Bitmap>() {
                    public void accept(Bitmap bitmap) {
                        thumbnail[0] = bitmap;
                    }
                }));
        // Up to 300 passes of 10 ms, 3 s in all; if no bitmap arrives, getWidth on null throws and
        // fails the test.
        for (int i = 0; i < 300 && thumbnail[0] == null; i++) pass(10);
        assertEquals(120, thumbnail[0].getWidth());
        assertEquals(40, thumbnail[0].getHeight());
    }
}
