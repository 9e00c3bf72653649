/*
 * Drives the drawing screen the way a user does, under Robolectric with native graphics on a 360
 * by 640 dp screen. Most tests start as a returning user on the gallery and open a new drawing.
 * They then press buttons, drag seek bars, tap list rows and send touch events through the
 * UserSteps helpers, settling the screen between steps. Results are read from the engine through
 * ToolsTest, from the last entry of the project's action log, and from the fragments shown.
 * startedSince finds the threads a step started, and assertEnded checks that a later step ended
 * them.
 */
package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.tap;
import static com.telnevia.artboard.activity.UserSteps.click;
import static com.telnevia.artboard.activity.UserSteps.drag;
import static com.telnevia.artboard.activity.UserSteps.draw;
import static com.telnevia.artboard.activity.UserSteps.first;
import static com.telnevia.artboard.activity.UserSteps.lastAction;
import static com.telnevia.artboard.activity.UserSteps.openNewDrawing;
import static com.telnevia.artboard.activity.UserSteps.returningUser;
import static com.telnevia.artboard.activity.UserSteps.follow;
import static com.telnevia.artboard.activity.UserSteps.row;
import static com.telnevia.artboard.activity.UserSteps.settle;
import static com.telnevia.artboard.activity.UserSteps.startGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.renlenex.draw.util.BitmapUtils;
import java.io.File;
import org.robolectric.shadows.ShadowToast;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.support.v4.view.ViewPager;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.ToolsTest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import garteto.brush.Brush2;
import com.renlenex.draw.engine.BlendMode;
import garteto.text.FontFamily;
import garteto.property.FloatRangeProperty;
import garteto.undo.BrushStrokeAction;
import garteto.undo.PathAction;
import garteto.undo.StrokeAction;
import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import android.widget.PopupWindow;
import garteto.undo.ImportItemsAction;
import garteto.brushpanel.ImageEditingFragment;
import garteto.brushpanel.DrawingMainFragment;
import garteto.undo.FloodFillAction;
import garteto.snapshot.QueueWorker;
import garteto.undo.CanvasObjectsAction;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The drawing screen's tool bar, as a user opens a new drawing from the gallery and uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class DrawingScreenTest {
    /**
     * The gallery that newDrawing opened; a test that closes its drawing uses it to reopen the
     * project.
     */
    private ProjectsGalleryActivity gallery;

    /**
     * An intent without data goes through the gallery's new-drawing button; an intent with data is
     * expected to make the gallery start a DrawingActivity by itself, which follow picks up.
     */
    private DrawingActivity newDrawing(Intent start) throws Exception {
        returningUser();
        gallery = startGallery(start);
        return start.getData() == null ? openNewDrawing(gallery) : follow(gallery, DrawingActivity.class);
    }

    /**
     * The asserts below show that a fresh drawing holds 1 action before any stroke and that each
     * stroke adds one.
     */
    private static int actions(DrawingActivity drawing) throws Exception {
        return ToolsTest.actions(drawing.getDrawingEngine());
    }

    @Test
    public void aNewDrawingHoldsItsProjectOnceCreatedSoItsStrokesStartInBlue() throws Exception {
        returningUser();
        gallery = startGallery(new Intent());
        tap(UserSteps.newDrawingButton(gallery));
        Intent started = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The threads running now are noted before the screen is built, so the canvas's GL thread
        // can later be told apart from any older thread.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        // The controller is driven one step at a time, so the project can be checked after create
        // and before start.
        org.robolectric.android.controller.ActivityController<DrawingActivity> screen =
                org.robolectric.Robolectric.buildActivity(DrawingActivity.class, started).create();
        // the screen sends the engine its starting colour only for a project that it finds
        assertTrue(screen.get().getConfiguration().hasProject());
        screen.start().postCreate(null).resume().visible();
        settle(40);
        // A new drawing's first colour, as read from the engine, is blue.
        assertEquals(Color.BLUE, (int) ToolsTest.<Integer>ask(screen.get().getDrawingEngine(), Command::getColor));
        draw(screen.get(), 40);
        assertEquals(2, actions(screen.get()));
        // turned, the screen is made again with a new canvas, and the old canvas's thread ends
        List<Thread> renderThreads = startedSince(earlier, thread -> thread.getName().equals("GLThread"));
        screen.recreate();
        settle(40);
        assertEnded(renderThreads);
        draw(screen.get(), 40);
        // The third action shows that the history outlived the recreate.
        assertEquals(3, actions(screen.get()));
    }

    @Test
    public void aScreenOpenedWithoutStorageSetsItselfUpOnceTheUserAllowsIt() throws Exception {
        returningUser();
        gallery = startGallery(new Intent());
        tap(UserSteps.newDrawingButton(gallery));
        Intent started = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // Storage is denied before the screen is built, so its setup has to wait for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DrawingActivity drawing = org.robolectric.Robolectric.buildActivity(DrawingActivity.class, started).setup().get();
        // Without storage the canvas view has not been created yet.
        assertNull(drawing.findViewById(R.id.drawing));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(drawing).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The result is delivered directly, with the same request code and permissions the screen
        // asked for, as the system would do after a grant.
        drawing.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        settle(40);
        draw(drawing, 40);
        assertEquals(2, actions(drawing));
    }

    @Test
    public void theUndoAndRedoButtonsFollowTheHistory() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        View undo = drawing.findViewById(R.id.btn_undo);
        View redo = drawing.findViewById(R.id.btn_redo);
        // A fresh drawing has nothing to undo, so undo starts disabled.
        assertFalse(undo.isEnabled());
        draw(drawing, 40);
        assertEquals(2, actions(drawing));
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        click(drawing, R.id.btn_undo);
        actions(drawing);
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        click(drawing, R.id.btn_redo);
        actions(drawing);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void aTwoFingerMoveOfTheCanvasGoesFullScreenAndTheExitButtonComesBack() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        View canvas = drawing.findViewById(R.id.drawing);
        // Touch points are given in window coordinates, so the canvas's offset in the window is
        // added to put both fingers on the canvas.
        int[] origin = new int[2];
        canvas.getLocationInWindow(origin);
        View window = canvas.getRootView();
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = origin[0] + 100;
        at[0].y = origin[1] + 100;
        at[1].x = origin[0] + 200;
        at[1].y = origin[1] + 200;
        // Every event is built from the same arrays; with a pointer count of 1, only the first
        // finger, at origin + (100,100), is in this one.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so this event reports the
        // second finger going down at origin + (200,200).
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Five moves shift both fingers 20 px to the right each time, 100 px in all, 16 ms apart,
        // with one settle step after each so the screen handles them in turn.
        for (int i = 1; i <= 5; i++) {
            at[0].x += 20;
            at[1].x += 20;
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 + 16 * i, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            settle(1);
        }
        // The second finger lifts first, then the last one with ACTION_UP, as on a device.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 210, MotionEvent.ACTION_UP, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        settle(10);
        Fragment tools = drawing.getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
        assertEquals(View.VISIBLE, drawing.findViewById(R.id.btn_exit_full_screen).getVisibility());
        assertTrue(tools.isHidden());
        // Only the action a fresh drawing holds is there, so the two-finger move drew nothing.
        assertEquals(1, actions(drawing));
        // The exit button hides itself and brings the tool bar back.
        click(drawing, R.id.btn_exit_full_screen);
        assertEquals(View.GONE, drawing.findViewById(R.id.btn_exit_full_screen).getVisibility());
        assertFalse(tools.isHidden());
    }

    @Test
    public void finishingSavesThePictureAndOpensSaveAndShare() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        draw(drawing, 40);
        // Next writes a non-empty export image and opens the save and share panel.
        click(drawing, R.id.btn_next);
        settle(20);
        assertNotNull(drawing.findViewById(R.id.export_container));
        assertTrue(DrawEngine.getExportImageFile(drawing).length() > 0);
    }

    @Test
    public void closingADrawingOpenedFromTheEditorAsksAndADiscardRemovesIt() throws Exception {
        // Because the intent carries data, newDrawing follows the drawing that the gallery opens
        // for this editor link instead of pressing the new-drawing button.
        Intent fromEditor = new Intent(Intent.ACTION_VIEW, Uri.parse("color://editor")).putExtra("from", "editor");
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        DrawingActivity drawing = newDrawing(fromEditor);
        // The project's action log writers are QueueWorker threads started while the drawing
        // opened.
        List<Thread> logWriters = startedSince(earlier, thread -> thread instanceof QueueWorker);
        draw(drawing, 20);
        draw(drawing, 80);
        Project project = drawing.getConfiguration().getProject();
        click(drawing, R.id.btn_close);
        // The positive button of the close dialog is the discard.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Finishing is awaited for at most 100 single settle steps.
        for (int i = 0; i < 100 && !drawing.isFinishing(); i++) settle(1);
        assertTrue(drawing.isFinishing());
        // The discard deletes the project's directory, and the screen returns RESULT_CANCELED.
        assertFalse(project.getDirectory().exists());
        assertEquals(DrawingActivity.RESULT_CANCELED, shadowOf(drawing).getResultCode());
        // the removed project's action log writer ends, though nothing is left for it to write
        assertEnded(logWriters);
    }

    /** The threads that run now and did not before, of the kind; there is at least one. */
    private static List<Thread> startedSince(Set<Thread> earlier, Predicate<Thread> kind) {
        // Compares threads by identity with the earlier snapshot and keeps only those of the given
        // kind; an empty result fails the test at once, since assertEnded on an empty list would
        // pass without checking anything.
        List<Thread> started = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (kind.test(thread) && !earlier.contains(thread)) started.add(thread);
        }
        assertFalse(started.isEmpty());
        return started;
    }

    private static void assertEnded(List<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Each thread gets up to 5000 ms to end, one after another; the failure message is the
            // thread's name.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    /** The brush of the stroke drawn last, as the project's action log keeps it. */
    private static Brush2 lastStroke(DrawingActivity drawing) throws Exception {
        // Fails with a ClassCastException if the last action is not a brush stroke.
        return ((BrushStrokeAction) lastAction(drawing)).getBrushState();
    }

    private static List<Fragment> panels(DrawingActivity drawing) {
        // The tool bar fragment in the controller container holds the panels as its child
        // fragments.
        Fragment main = drawing.getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
        return main.getChildFragmentManager().getFragments();
    }

    @Test
    public void theBrushEraserAndSmudgeButtonsAndTheBrushPanelsChangeTheBrushThatDraws() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        // The eraser and smudge buttons, and then the brush button, each make the next stroke use
        // that tool's basic brush, as named in the log.
        click(drawing, R.id.btn_eraser);
        draw(drawing, 20);
        assertEquals("eraser_basic", lastStroke(drawing).name);
        click(drawing, R.id.btn_smudge);
        draw(drawing, 40);
        assertEquals("smudge_basic", lastStroke(drawing).name);
        click(drawing, R.id.btn_brush);
        draw(drawing, 60);
        assertEquals("drawer_basic", lastStroke(drawing).name);
        click(drawing, R.id.btn_brush);
        // After the brush button's second click the brush library pager is found; its page 1 draws
        // with drawer_artistic.
        ViewPager quickLibrary = (ViewPager) drawing.findViewById(R.id.brush_list_pager);
        quickLibrary.setCurrentItem(1);
        settle(5);
        draw(drawing, 80);
        Brush2 artistic = lastStroke(drawing);
        assertEquals("drawer_artistic", artistic.name);

        View thumbnail = quickLibrary.findViewById(R.id.brush_stroke_thumbnail);
        // After a tap on the brush's thumbnail, the primary bar at its maximum makes strokes
        // larger, and the secondary bar at 0 makes them less opaque, than drawer_artistic.
        tap(thumbnail);
        settle(10);
        SeekBar size = (SeekBar) drawing.findViewById(R.id.primary_seekBar);
        drag(size, size.getMax());
        draw(drawing, 100);
        assertTrue(lastStroke(drawing).getFloat("size") > artistic.getFloat("size"));
        SeekBar opacity = (SeekBar) drawing.findViewById(R.id.secondary_seekBar);
        drag(opacity, 0);
        draw(drawing, 120);
        Brush2 quick = lastStroke(drawing);
        assertTrue(quick.getFloat("opacity") < artistic.getFloat("opacity"));

        // Expanding the options starts a BrushPreviewGL thread, found by name among the threads
        // this click started.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        click(drawing, R.id.btn_expand);
        List<Thread> previewThreads = startedSince(earlier, thread -> thread.getName().equals("BrushPreviewGL"));
        ViewGroup parameters = (ViewGroup) drawing.findViewById(R.id.parameters_container);
        // The increment in the third parameter row raises one float parameter by one step.
        tap(parameters.getChildAt(2).findViewById(R.id.btn_increment));
        // the brush has a grain: its section opens, and a tap on the grain opens the grain list
        click(drawing, R.id.show_grain_settings);
        tap(drawing.findViewById(R.id.grain_preview_image));
        settle(10);
        tap(row(drawing, R.id.grain_texture_list, 1).itemView);
        click(drawing, R.id.button_done);
        draw(drawing, 140);
        Brush2 full = lastStroke(drawing);
        float before = 0;
        float after = 0;
        // Summing the rounded values of both brushes shows exactly one step of +1 between them.
        // The loop takes its count from quick and reads full at the same indices, so both brushes
        // must have the same number of float parameters.
        for (int i = 0; i < quick.getFloatParams().size(); i++) {
            before += quick.getFloatParams().get(i).getRoundedValue();
            after += full.getFloatParams().get(i).getRoundedValue();
        }
        assertEquals(before + 1, after, 0.01f);
        // Row 1 of the grain list sets paper.jpg as the texture.
        assertEquals("paper.jpg", full.getTextureName());

        click(drawing, R.id.btn_smudge);
        click(drawing, R.id.btn_brush);
        click(drawing, R.id.btn_brush);
        // Switching tools, coming back and collapsing closes the options, and the preview's GL
        // thread must then end.
        click(drawing, R.id.btn_collapse);
        // the closed options' brush preview ends its GL thread
        assertEnded(previewThreads);
        click(drawing, R.id.brush_stroke_thumbnail);
        // Once the options are expanded again, the first panel's pager is set back to page 0,
        // which draws with drawer_basic.
        click(drawing, R.id.btn_expand);
        ((ViewPager) panels(drawing).get(0).getView().findViewById(R.id.brush_list_pager)).setCurrentItem(0);
        settle(5);
        draw(drawing, 160);
        assertEquals("drawer_basic", lastStroke(drawing).name);
    }

    @Test
    public void theTextToolItsFontListsAndOptionsSetTheTextThatIsDrawn() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        // The text tool's strokes are PathActions whose brush is a font.
        click(drawing, R.id.btn_text);
        draw(drawing, 20);
        PathAction first = (PathAction) lastAction(drawing);

        click(drawing, R.id.btn_text);
        // Row 1 of the font list is a different font, and the size bar at 0 makes it smaller than
        // the first one.
        tap(row(drawing, R.id.text_list, 1).itemView.findViewById(R.id.font_preview));
        settle(10);
        drag((SeekBar) drawing.findViewById(R.id.size_seekBar), 0);
        draw(drawing, 60);
        PathAction second = (PathAction) lastAction(drawing);
        assertFalse(first.getBrush().getName().equals(second.getBrush().getName()));
        assertTrue(size(second.getBrush()) < size(first.getBrush()));

        click(drawing, R.id.btn_expand);
        // The erase mode in the expanded options turns the next text into an erasing one.
        click(drawing, R.id.rb_text_mode_erase);
        draw(drawing, 100);
        assertEquals(BlendMode.BRUSH_ERASE, ((PathAction) lastAction(drawing)).getBlendMode());
        click(drawing, R.id.btn_text);
        // Back returns to the font list, whose row 0 gives the first font again.
        click(drawing, R.id.btn_back);
        tap(row(drawing, R.id.text_list, 0).itemView.findViewById(R.id.content));
        settle(10);
        draw(drawing, 140);
        assertEquals(first.getBrush().getName(), ((PathAction) lastAction(drawing)).getBrush().getName());
    }

    /**
     * Reads the font's rounded size style; a font without one fails the test.
     */
    private static float size(FontFamily font) {
        for (FloatRangeProperty style : font.getStyles()) {
            if (style.name.equals("size")) return style.getRoundedValue();
        }
        throw new AssertionError("no size");
    }

    private static ShapeModel shape(DrawingActivity drawing) throws Exception {
        // Asks the engine for the shape being edited; the tests read its type, its blend mode and
        // its nodes, where node 0 is the size and node 1 the opacity.
        return ToolsTest.<ShapeModel>ask(drawing.getDrawingEngine(), Command::getCurrentShapeData);
    }

    @Test
    public void theShapeToolItsListAndOptionsSetTheShapeThatIsDrawnAndApplied() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        click(drawing, R.id.btn_shape);
        // The shape selected when the tool opens, kept to check later that a new one was chosen.
        String first = drawing.getBrushManager().getSelectedShape().getType();
        RecyclerView shapes = first(drawing.findViewById(R.id.shape_list_pager), RecyclerView.class);
        tap(shapes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.shape_preview));
        settle(10);
        // the options' plus beside the size steps it by one
        click(drawing, R.id.btn_expand);
        // The size bar is looked up among the views on screen, and its plus is the first
        // ImageButton in the view that follows it in its row.
        View sizeBar = UserSteps.onScreen(drawing.getWindow().getDecorView(), R.id.size_seekBar);
        ViewGroup sizeRow = (ViewGroup) sizeBar.getParent();
        FloatRangeProperty chosenSize = drawing.getBrushManager().getSelectedShape().findNode("size");
        float before = chosenSize.getRoundedValue();
        tap(first(sizeRow.getChildAt(sizeRow.indexOfChild(sizeBar) + 1), android.widget.ImageButton.class));
        // The chosen shape's size grows by exactly one.
        assertEquals(before + 1, chosenSize.getRoundedValue(), 0f);
        tap(first(drawing.findViewById(R.id.toolbar), android.widget.ImageButton.class));
        settle(10);
        draw(drawing, 20);
        ShapeModel drawn = shape(drawing);
        assertFalse(first.equals(drawn.getType()));
        float size = drawn.getNodes().get(0).getRoundedValue();
        float opacity = drawn.getNodes().get(1).getRoundedValue();
        drag((SeekBar) drawing.findViewById(R.id.primary_seekBar), 0);
        drag((SeekBar) drawing.findViewById(R.id.secondary_seekBar), 0);
        // Both seek bars at 0 lower the current shape's size and opacity without a new stroke.
        assertTrue(shape(drawing).getNodes().get(0).getRoundedValue() < size);
        assertTrue(shape(drawing).getNodes().get(1).getRoundedValue() < opacity);
        click(drawing, R.id.btn_expand);
        click(drawing, R.id.rb_shape_mode_erase);
        assertEquals(BlendMode.BRUSH_ERASE, shape(drawing).getBlendMode());
        // One shape is on the canvas, and the brush button applies it, leaving a
        // CanvasObjectsAction last in the log.
        assertEquals(1, (int) ToolsTest.<Integer>ask(drawing.getDrawingEngine(), Command::getShapesCount));
        click(drawing, R.id.btn_brush);
        assertTrue(lastAction(drawing) instanceof CanvasObjectsAction);
    }

    @Test
    public void aFingerPagesToTheFillShapesAndDragsAgainThere() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        click(drawing, R.id.btn_shape);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) drawing.findViewById(R.id.shape_list_pager);
        // Two swipes to the left; each must leave the pager on page 1.
        for (int drag = 0; drag < 2; drag++) {
            UserSteps.swipeLeft(pager);
            // the second drag begins on the fill shapes' page, whose list the screen scrolls
            assertEquals(1, pager.getCurrentItem());
        }
    }

    /** A tap on the canvas at that point, through the screen's window. */
    private static void tapCanvas(DrawingActivity drawing, float x, float y) throws Exception {
        // A stroke that starts and ends at the same point acts as a tap on the canvas.
        UserSteps.stroke(drawing.findViewById(R.id.drawing), x, y, x, y, 0);
        settle(10);
    }

    @Test
    public void theFillToolItsPatternsAndOptionsSetTheFillAtATappedPoint() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        click(drawing, R.id.btn_floodFill);
        tapCanvas(drawing, 100, 100);
        // Each tap with the fill tool adds a FloodFillAction that holds its fill pattern and
        // parameters.
        FloodFillAction first = (FloodFillAction) lastAction(drawing);
        click(drawing, R.id.btn_floodFill);
        tap(row(drawing, R.id.fill_pattern_list, 1).itemView.findViewById(R.id.fill_pattern_preview));
        settle(10);
        SeekBar primary = (SeekBar) drawing.findViewById(R.id.primary_seekBar);
        // The primary bar at its maximum sets the pattern's first parameter to its maximum, within
        // 0.5.
        drag(primary, primary.getMax());
        tapCanvas(drawing, 150, 110);
        FloodFillAction second = (FloodFillAction) lastAction(drawing);
        assertFalse(first.getFill().getName().equals(second.getFill().getName()));
        FloatRangeProperty changed = (FloatRangeProperty) second.getFill().getParameters().get(0);
        assertEquals(changed.maximum, changed.getRoundedValue(), 0.5f);

        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        click(drawing, R.id.btn_expand);
        List<Thread> previewThreads = startedSince(earlier, thread -> thread.getName().equals("FillPatternPreviewGL"));
        float second1 = ((FloatRangeProperty) second.getFill().getParameters().get(1)).getRoundedValue();
        // The decrement in row 1 of the parameter list lowers the second parameter by one step,
        // and the next fill carries that value.
        tap(row(drawing, R.id.fill_pattern_parameter_list, 1).itemView.findViewById(R.id.btn_decrement));
        tapCanvas(drawing, 200, 80);
        assertEquals(second1 - 1, ((FloatRangeProperty) ((FloodFillAction) lastAction(drawing)).getFill().getParameters().get(1)).getRoundedValue(), 0.01f);

        click(drawing, R.id.btn_floodFill);
        // Back to the pattern list, where row 0 brings back the first fill's pattern.
        click(drawing, R.id.btn_back);
        tap(row(drawing, R.id.fill_pattern_list, 0).itemView);
        settle(10);
        tapCanvas(drawing, 250, 130);
        assertEquals(first.getFill().getName(), ((FloodFillAction) lastAction(drawing)).getFill().getName());
        // the closed options' preview ends its GL thread
        assertEnded(previewThreads);
    }

    /** The gallery picker answers the screen's pick with the photo. */
    private static void pick(DrawingActivity drawing, Uri photo) throws Exception {
        // The screen starts a chooser whose EXTRA_INTENT is an ACTION_PICK; the photo comes back
        // as the data of an OK result to that request.
        Intent picker = shadowOf(drawing).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(drawing).receiveResult(picker, DrawingActivity.RESULT_OK, new Intent().setData(photo));
        settle(20);
    }

    @Test
    public void aPickedImageIsEditedFlippedRotatedJoinedByUpToFiveAndApplied() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        draw(drawing, 40);
        // A 40 by 30 green PNG in the cache is the photo that every pick returns.
        File file = new File(drawing.getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        BitmapUtils.saveCompressedBitmap(file, photo, Bitmap.CompressFormat.PNG);
        click(drawing, R.id.btn_insert_image);
        pick(drawing, Uri.fromFile(file));
        // A picked image opens the image editing panel in the controller container in place of the
        // tool bar.
        assertTrue(drawing.getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container) instanceof ImageEditingFragment);
        click(drawing, R.id.btn_flip_horizontal);
        click(drawing, R.id.btn_rotate_cw);
        // Four more picks make five images in all.
        for (int i = 0; i < 4; i++) {
            click(drawing, R.id.btn_insert_image);
            pick(drawing, Uri.fromFile(file));
        }
        click(drawing, R.id.btn_insert_image);
        // A sixth insert is refused with the limit toast.
        assertEquals(drawing.getString(R.string.images_limit_reached), ShadowToast.getTextOfLatestToast());
        click(drawing, R.id.btn_done);
        settle(10);
        // Done imports the images as one action and brings the tool bar back.
        assertTrue(lastAction(drawing) instanceof ImportItemsAction);
        assertTrue(drawing.getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container) instanceof DrawingMainFragment);
    }

    @Test
    public void theToolsPopupSetsEachSymmetryThatTheNextStrokeIsMirroredWith() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        int[] buttons = {R.id.horizontal_sym, R.id.vertical_sym, R.id.hor_ver_sym, R.id.kaleidoscope_sym};
        // modes[i] is the symmetry that the button buttons[i] sets.
        SymmetryMode[] modes = {SymmetryMode.HORIZONTAL, SymmetryMode.VERTICAL, SymmetryMode.VERTICAL_HORIZONTAL, SymmetryMode.KALEIDOSCOPE};
        for (int i = 0; i < buttons.length; i++) {
            click(drawing, R.id.btn_tools);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            tap(popup.getContentView().findViewById(buttons[i]));
            settle(10);
            // The popup closes once a symmetry is chosen.
            assertFalse(popup.isShowing());
            // Each stroke is drawn at a different offset, 20 + 30 * i.
            draw(drawing, 20 + 30 * i);
            assertEquals(modes[i], ((StrokeAction) lastAction(drawing)).getSymmetryMode());
        }
        // the handle at the canvas centre drags the axis, which the screen keeps; let go outside
        // the canvas, the symmetry ends and its button is cleared
        DrawingMainFragment main = (DrawingMainFragment) drawing.getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
        com.renlenex.draw.engine.view.DrawingView canvas = (com.renlenex.draw.engine.view.DrawingView) drawing.findViewById(R.id.drawing);
        View kaleidoscope = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.kaleidoscope_sym);
        assertTrue(kaleidoscope.isActivated());
        // the handle is moved off the middle row, then taken there again
        float x = canvas.getWidth() / 2f + 60, y = canvas.getHeight() / 2f + 80;
        UserSteps.stroke(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f, x, y, 4);
        settle(10);
        UserSteps.stroke(canvas, x, y, -3000, -3000, 4);
        settle(10);
        // The axis centre is read from the fragment's private field symmetryCenter, which stays
        // set after the symmetry ends.
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(main, "symmetryCenter"));
        assertFalse(kaleidoscope.isActivated());
    }

    @Test
    public void theLastColourPaletteAndModeAreKeptInTheProjectAndComeBackWhenItIsReopened() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        click(drawing, R.id.btn_color);
        // After the colour button, the project holds a paletteID value.
        assertNotNull(drawing.getConfiguration().getProject().getValue("paletteID"));
        tap(row(drawing, R.id.palette_recycler_view, 3).itemView.findViewById(R.id.palette_item));
        settle(10);
        // Row 3 of the palette list sets the colour that is read here and checked again after the
        // reopen.
        int picked = ToolsTest.<Integer>ask(drawing.getDrawingEngine(), Command::getColor);
        click(drawing, R.id.color_done);
        click(drawing, R.id.btn_text);
        draw(drawing, 40);
        // Closing returns to the gallery, where the drawing is reopened from row 1 of the project
        // list.
        UserSteps.close(drawing, gallery);

        tap(row(gallery, R.id.project_list, 1).itemView.findViewById(R.id.thumbnail_container));
        DrawingActivity reopened = follow(gallery, DrawingActivity.class);
        // The reopened drawing is back in text mode, with the text button selected and the same
        // colour.
        assertEquals(DrawingEngine.Mode.TEXT, ToolsTest.<DrawingEngine.Mode>ask(reopened.getDrawingEngine(), Command::getMode));
        assertTrue(reopened.findViewById(R.id.btn_text).isSelected());
        assertEquals(picked, (int) ToolsTest.<Integer>ask(reopened.getDrawingEngine(), Command::getColor));
    }
}
