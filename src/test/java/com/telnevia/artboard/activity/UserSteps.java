package com.telnevia.artboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.ToolsTest;
import com.renlenex.draw.engine.view.DrawingView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import garteto.history.ActionLog;
import garteto.undo.UndoAction;

/** What a user does on the app's screens, as the screens' tests take it. */
final class UserSteps {
    private UserSteps() {
    }

    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) ToolsTest.pass(20);
    }

    static ProjectsGalleryActivity startGallery(Intent intent) throws Exception {
        return galleryController(intent).get();
    }

    static ActivityController<ProjectsGalleryActivity> galleryController(Intent intent) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ActivityController<ProjectsGalleryActivity> gallery = Robolectric.buildActivity(ProjectsGalleryActivity.class, intent).setup();
        settle(10);
        return gallery;
    }

    /** Starts the screen that the activity asked for, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        settle(40);
        return activity;
    }

    /** A stroke across the drawing screen's canvas. */
    static void draw(DrawingActivity drawing, int from) throws Exception {
        DrawingView canvas = (DrawingView) drawing.findViewById(R.id.drawing);
        ToolsTest.drag(canvas, from, 40, from + 60, 160, 6);
        settle(10);
    }

    /** The drawing screen's close button, and its answer handed to the screen that opened it. */
    static Intent close(DrawingActivity drawing, Activity opener) throws Exception {
        drawing.findViewById(R.id.btn_close).performClick();
        for (int i = 0; i < 200 && !drawing.isFinishing(); i++) settle(1);
        Intent answer = shadowOf(drawing).getResultIntent();
        shadowOf(opener).receiveResult(drawing.getIntent(), shadowOf(drawing).getResultCode(), answer);
        settle(10);
        return answer;
    }

    /** The row at that position of the list, laid out as on a screen. */
    static RecyclerView.ViewHolder row(Activity activity, int listId, int position) {
        return row(activity.getWindow().getDecorView(), listId, position);
    }

    /** The row at that position of the list under that view, laid out as on a screen. */
    static RecyclerView.ViewHolder row(View root, int listId, int position) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A user who has started the app before: the gallery opens no drawing by itself. */
    static void returningUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("appOpenedFirstTime", false).commit();
    }

    /** The gallery's add button opens a new drawing. */
    static DrawingActivity openNewDrawing(ProjectsGalleryActivity gallery) throws Exception {
        gallery.findViewById(R.id.fab_add_new_project).performClick();
        return follow(gallery, DrawingActivity.class);
    }

    static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle(10);
    }

    /** A finger drags the bar's thumb to the value. */
    static void drag(SeekBar bar, int progress) throws Exception {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        settle(5);
    }

    /** The action that the project's log holds last. */
    static UndoAction lastAction(DrawingActivity drawing) throws Exception {
        ToolsTest.actions(drawing.getDrawingEngine());
        Thread.sleep(300);
        List<UndoAction> logged = new ActionLog(drawing.getConfiguration2().getProject()).loadActionsStrict(drawing, 0, null);
        return logged.get(logged.size() - 1);
    }

    /** The views of that type under the view, in their order on the screen. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static <T extends View> T first(View view, Class<T> type) {
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The fragment of that class that is showing, at any depth. */
    static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            T found = shown(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }
}
