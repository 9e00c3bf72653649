/*
 * Exercises the drawing tools by touch through a DrawingEngine on a 200x200 view and canvas, then
 * checks both the engine's action count and the entries written to the project's action log. pass
 * advances the main looper and real time together, ask posts a getter command and polls until its
 * Callback2 answers, and drag synthesises a finger stroke; ExportTest reuses all three. Fields
 * that the actions keep private are read by reflection. The last test hands a Bundle through
 * restoreState on one engine and into the factory for a second engine, which must report the same
 * mode.
 */
package com.renlenex.draw.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.draw.engine.canvasobjects.ItemTransform;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.EyeDropperRendererView;
import com.renlenex.draw.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import garteto.history.ActionLog;
import garteto.library.BrushManager;
import garteto.library.FontLibrary;
import garteto.library.PatternManager;
import garteto.library.ShapeLibrary;
import garteto.undo.CanvasObjectsAction;
import garteto.undo.FloodFillAction;
import garteto.undo.ImportItemsAction;
import garteto.undo.ImportPhotoAction;
import garteto.undo.TransformAction;
import garteto.undo.PathAction;
import garteto.undo.UndoAction;

/** Text along a path, shapes and the paint bucket, each by touch through the engine in its mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper by the given virtual time and then sleeps the same real time, so both
     * posted tasks and work on other threads get to run.
     */
    public static void pass(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    /** The engine's answer to a getter, once the render thread has run what came before. */
    public static <T> T ask(DrawingEngine engine, java.util.function.Function<Callback2<T>, Command> getter) throws Exception {
        final Object[] answer = {null};
        final boolean[] done = {false};
        // Twenty 16 ms passes let earlier commands and frames run before the getter is queued.
        for (int i = 0; i < 20; i++) pass(16);
        engine.applyCommand(getter.apply(new Callback2<T>() {
            public void accept(T value) {
                answer[0] = value;
                done[0] = true;
            }
        }));
        // Up to 500 passes of 10 ms; if no answer arrives the method returns null.
        for (int i = 0; i < 500 && !done[0]; i++) pass(10);
        @SuppressWarnings("unchecked") T result = (T) answer[0];
        return result;
    }

    /** One finger from one point to another over the given time, its events 16 ms apart. */
    public static void drag(DrawingView view, float fromX, float fromY, float toX, float toY, int steps) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        pass(16);
        for (int i = 1; i <= steps; i++) {
            // Move i lies at fraction i/steps of the way, its events 16 ms apart after a 16 ms
            // lead; with 6 steps from (20,30) to (60,150), the third move lands at (40,90).
            float t = i / (float) steps;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16 + 16, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, 0));
            pass(16);
        }
        // The up event is stamped steps*16+700 ms after the down, well after the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 16 + 700, MotionEvent.ACTION_UP, toX, toY, 0));
        pass(16);
    }

    /**
     * The number of logged actions, which each tool test compares before and after its gesture.
     */
    public static int actions(DrawingEngine engine) throws Exception {
        return ask(engine, new java.util.function.Function<Callback2<Integer>, Command>() {
            public Command apply(Callback2<Integer> callback) {
                return Command.getActionsCount(callback);
            }
        });
    }

    private List<UndoAction> logged() throws Exception {
        // The pause gives the background writer time to put the latest action in the log file
        // before it is loaded.
        Thread.sleep(300);
        // Reads the log of the first listed project, the one that the test's engine writes.
        return new ActionLog(DrawEngine.getProjects().get(0)).loadActionsStrict(app, 0, null);
    }

    private DrawingEngine open(DrawingView view) {
        DrawEngine.init(app);
        view.layout(0, 0, 200, 200);
        return DrawingEngineFactory.create(new Configuration.Builder(new Size(200, 200)).build(), view, null, null);
    }

    @Test
    public void textAlongAStrokeIsLoggedWithItsFont() throws Exception {
        DrawingView view = new DrawingView(app, null);
        DrawingEngine engine = open(view);
        engine.applyCommand(Command.setMode(DrawingEngine.Mode.TEXT));
        engine.applyCommand(Command.setTextBrushFontData(new FontLibrary(app, null).getActiveFont()));
        int before = actions(engine);
        drag(view, 20, 100, 180, 120, 10);
        // A single stroke in text mode adds exactly one action.
        assertEquals(before + 1, (int) actions(engine));
        List<UndoAction> log = logged();
        PathAction text = (PathAction) log.get(log.size() - 1);
        // The text's brush carries the name of the font set before the stroke.
        assertEquals("Sans", text.getBrush().getName());
        // The stroke spans about 161 view pixels, from (20,100) to (180,120), so the path is well
        // over 100 long.
        assertTrue(text.getPath().getLength() > 100);
    }

    @Test
    public void aShapeIsDrawnMovedByItsGizmoAndApplied() throws Exception {
        DrawingView view = new DrawingView(app, null);
        DrawingEngine engine = open(view);
        engine.applyCommand(Command.setMode(DrawingEngine.Mode.SHAPE));
        engine.applyCommand(Command.setShape(new ShapeLibrary(app, null).getShape("square_fill")));
        int before = actions(engine);
        drag(view, 40, 40, 120, 120, 10);
        // The shape drawn by the first drag is still pending and is counted by getShapesCount.
        int shapes = ask(engine, new java.util.function.Function<Callback2<Integer>, Command>() {
            public Command apply(Callback2<Integer> callback) {
                return Command.getShapesCount(callback);
            }
        });
        assertEquals(1, shapes);
        // Starting inside the shape, this second drag moves it instead of drawing another.
        drag(view, 80, 80, 110, 90, 10);
        boolean applied = ask(engine, new java.util.function.Function<Callback2<Boolean>, Command>() {
            public Command apply(Callback2<Boolean> callback) {
                // Applying must answer true and, per the next check, log one action.
                return Command.applyShapes(true, callback);
            }
        });
        assertTrue(applied);
        assertEquals(before + 1, (int) actions(engine));
        List<UndoAction> log = logged();
        // transforms is private to CanvasObjectsAction, so it is read by reflection; renaming that
        // field breaks this test.
        Field transforms = CanvasObjectsAction.class.getDeclaredField("transforms");
        transforms.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ItemTransform> moved = (List<ItemTransform>) transforms.get(log.get(log.size() - 1));
        assertEquals(1, moved.size());
        // drawn over view (40,40)-(120,120), centre (80,120) in the image, whose y runs up; then dragged by (30,10)
        assertEquals(110, moved.get(0).getTranslateX(), 1);
        assertEquals(110, moved.get(0).getTranslateY(), 1);
    }

    @Test
    public void aTapFillsWithThePatternAtThatPoint() throws Exception {
        DrawingView view = new DrawingView(app, null);
        DrawingEngine engine = open(view);
        engine.applyCommand(Command.setMode(DrawingEngine.Mode.FLOOD_FILL));
        engine.applyCommand(Command.setFillPattern(new PatternManager(app, null).getActivePattern()));
        int before = actions(engine);
        // A down and an up at the same point, 50 ms apart with no move between, make a tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50, 60, 0));
        assertEquals(before + 1, (int) actions(engine));
        List<UndoAction> log = logged();
        FloodFillAction fill = (FloodFillAction) log.get(log.size() - 1);
        assertEquals("solid_color", fill.getFill().getName());
        // A nonzero x shows that the tap position reached the logged action.
        assertNotEquals(0f, fill.getX());
    }

    @Test
    public void theEyeDropperPicksOnReleaseUntilDismissed() throws Exception {
        DrawEngine.init(app);
        DrawingView view = new DrawingView(app, null);
        view.layout(0, 0, 200, 200);
        EyeDropperRendererView loupe = new EyeDropperRendererView(app, null);
        // Starts hidden so the later check shows that showEyeDropper made it visible.
        loupe.setVisibility(View.GONE);
        DrawingEngine engine = DrawingEngineFactory.create(new Configuration.Builder(new Size(200, 200)).build(), view, loupe, null);
        engine.applyCommand(Command.setBrush(new BrushManager(app, null).getGroupActiveBrush("drawer_basic")));
        final Integer[] picked = {null};
        // The callback receives the colour picked when a finger lifts.
        engine.applyCommand(Command.showEyeDropper(new Callback2<Integer>() {
            public void accept(Integer color) {
                picked[0] = color;
            }
        }, 0xff00ff00));
        int before = actions(engine);
        assertEquals(View.VISIBLE, loupe.getVisibility());
        drag(view, 100, 100, 110, 100, 3);
        // While the dropper is shown, a drag picks a colour and draws nothing, so the count is
        // unchanged.
        assertEquals(before, actions(engine));
        assertTrue(picked[0] != null);

        engine.applyCommand(Command.dismissEyeDropper());
        // After dismissal the same kind of drag draws a stroke, adding one action, and the loupe
        // is hidden again.
        drag(view, 100, 100, 150, 150, 5);
        assertEquals(before + 1, actions(engine));
        assertEquals(View.GONE, loupe.getVisibility());
    }

    /**
     * Applies the command and polls until the callback fills the slot, returning null if nothing
     * arrives within 500 passes.
     */
    private static <T> T answer(DrawingEngine engine, final Command command, final Object[] slot) throws Exception {
        engine.applyCommand(command);
        for (int i = 0; i < 500 && slot[0] == null; i++) pass(10);
        @SuppressWarnings("unchecked") T result = (T) slot[0];
        return result;
    }

    /**
     * A callback that stores its integer in the shared slot, so that answer can poll for it.
     */
    private static Callback2<Integer> into(final Object[] slot) {
        return new Callback2<Integer>() {
            public void accept(Integer value) {
                slot[0] = value;
            }
        };
    }

    @Test
    public void aPhotoLayerAndAFlippedImageItemAreAddedAndLogged() throws Exception {
        DrawingView view = new DrawingView(app, null);
        DrawingEngine engine = open(view);
        // A 40x30 red photo saved as PNG gives both import commands a file URI.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "photo.png");
        BitmapUtils.saveCompressedBitmap(file, photo, Bitmap.CompressFormat.PNG);
        Uri uri = Uri.fromFile(file);
        int before = actions(engine);

        Object[] added = {null};
        // Adding the photo layer must report 0 and counts as one action.
        assertEquals(0, (int) ToolsTest.<Integer>answer(engine, Command.addPhotoLayer(uri, null, into(added)), added));
        assertEquals(before + 1, actions(engine));

        engine.applyCommand(Command.setMode(DrawingEngine.Mode.IMAGE_EDITING));
        Object[] item = {null};
        // In image-editing mode the same photo becomes an item, passed as a bitmap as well as a
        // URI.
        assertEquals(0, (int) ToolsTest.<Integer>answer(engine, Command.addImageItem(uri, photo, into(item)), item));
        engine.applyCommand(Command.flipImageHorizontal());
        engine.applyCommand(Command.applyImageEditing());
        // The item, flipped and applied, is the second action, so the photo layer is second to
        // last in the log.
        assertEquals(before + 2, actions(engine));
        List<UndoAction> log = logged();
        assertTrue(log.get(log.size() - 2) instanceof ImportPhotoAction);
        Field transforms = ImportItemsAction.class.getDeclaredField("transforms");
        transforms.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ItemTransform> placed = (List<ItemTransform>) transforms.get(log.get(log.size() - 1));
        // A horizontal flip shows as a negative x scale, while the y scale stays positive.
        assertTrue(placed.get(0).getScaleX() < 0);
        assertTrue(placed.get(0).getScaleY() > 0);
    }

    @Test
    public void aDraggedLayerIsAppliedAsItsTranslation() throws Exception {
        DrawingView view = new DrawingView(app, null);
        DrawingEngine engine = open(view);
        engine.applyCommand(Command.setMode(DrawingEngine.Mode.LAYER_TRANSFORM_EDITING));
        int before = actions(engine);
        // A 60-pixel horizontal drag in layer-transform mode, applied once, must log one
        // TransformAction.
        drag(view, 50, 50, 110, 50, 6);
        engine.applyCommand(Command.applyLayerTransform());
        assertEquals(before + 1, actions(engine));
        List<UndoAction> log = logged();
        float[] values = new float[9];
        ((TransformAction) log.get(log.size() - 1)).getMatrix().getValues(values);
        // The translation follows the drag: more than 20 in x and about 0 in y.
        assertTrue(values[Matrix.MTRANS_X] > 20);
        assertEquals(0, values[Matrix.MTRANS_Y], 0.5f);
    }

    @Test
    public void theToolModeOutlivesTheActivityThroughItsSavedState() throws Exception {
        DrawingView view = new DrawingView(app, null);
        DrawingEngine engine = open(view);
        engine.applyCommand(Command.setMode(DrawingEngine.Mode.SHAPE));
        // Asking for the action count first lets the mode command run before the state is taken.
        actions(engine);
        Bundle state = new Bundle();
        engine.restoreState(state);

        DrawingView again = new DrawingView(app, null);
        again.layout(0, 0, 200, 200);
        // The Bundle is the factory's last argument, which the other tests leave null.
        DrawingEngine restored = DrawingEngineFactory.create(new Configuration.Builder(new Size(200, 200)).build(), again, null, state);
        DrawingEngine.Mode mode = ask(restored, new java.util.function.Function<Callback2<DrawingEngine.Mode>, Command>() {
            public Command apply(Callback2<DrawingEngine.Mode> callback) {
                return Command.getMode(callback);
            }
        });
        assertEquals(DrawingEngine.Mode.SHAPE, mode);
    }
}
