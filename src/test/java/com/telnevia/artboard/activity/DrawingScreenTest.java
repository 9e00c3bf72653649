package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.draw;
import static com.telnevia.artboard.activity.UserSteps.follow;
import static com.telnevia.artboard.activity.UserSteps.settle;
import static com.telnevia.artboard.activity.UserSteps.startGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.ToolsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The drawing screen's tool bar, as a user opens a new drawing from the gallery and uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingScreenTest {
    private ProjectsGalleryActivity gallery;

    private DrawingActivity newDrawing(Intent start) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("appOpenedFirstTime", false).commit();
        gallery = startGallery(start);
        if (start.getData() == null) gallery.findViewById(R.id.fab_add_new_project).performClick();
        return follow(gallery, DrawingActivity.class);
    }

    private static int actions(DrawingActivity drawing) throws Exception {
        return ToolsTest.actions(drawing.getDrawingEngine());
    }

    private static void click(DrawingActivity drawing, int id) throws Exception {
        drawing.findViewById(id).performClick();
        settle(10);
    }

    @Test
    public void theUndoAndRedoButtonsFollowTheHistory() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        View undo = drawing.findViewById(R.id.btn_undo);
        View redo = drawing.findViewById(R.id.btn_redo);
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
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 100;
        at[1].x = 200;
        at[1].y = 200;
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i <= 5; i++) {
            at[0].x += 20;
            at[1].x += 20;
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 + 16 * i, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            settle(1);
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 210, MotionEvent.ACTION_UP, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        settle(10);
        Fragment tools = drawing.getSupportFragmentManager().findFragmentById(R.id.controller_fragment_container);
        assertEquals(View.VISIBLE, drawing.findViewById(R.id.btn_exit_full_screen).getVisibility());
        assertTrue(tools.isHidden());
        assertEquals(1, actions(drawing));
        click(drawing, R.id.btn_exit_full_screen);
        assertEquals(View.GONE, drawing.findViewById(R.id.btn_exit_full_screen).getVisibility());
        assertFalse(tools.isHidden());
    }

    @Test
    public void finishingSavesThePictureAndOpensSaveAndShare() throws Exception {
        DrawingActivity drawing = newDrawing(new Intent());
        draw(drawing, 40);
        click(drawing, R.id.btn_next);
        settle(20);
        assertNotNull(drawing.findViewById(R.id.export_container));
        assertTrue(DrawEngine.getExportImageFile(drawing).length() > 0);
    }

    @Test
    public void closingADrawingOpenedFromTheEditorAsksAndADiscardRemovesIt() throws Exception {
        Intent fromEditor = new Intent(Intent.ACTION_VIEW, Uri.parse("color://editor")).putExtra("from", "editor");
        DrawingActivity drawing = newDrawing(fromEditor);
        draw(drawing, 20);
        draw(drawing, 80);
        Project project = drawing.getConfiguration2().getProject();
        click(drawing, R.id.btn_close);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !drawing.isFinishing(); i++) settle(1);
        assertTrue(drawing.isFinishing());
        assertFalse(project.getDirectory().exists());
        assertEquals(DrawingActivity.RESULT_CANCELED, shadowOf(drawing).getResultCode());
    }
}
