package com.telnevia.artboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.ToolsTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import garteto.history.ActionLog;
import garteto.undo.UndoAction;

/** What a user does on the app's screens, as the screens' tests take it. */
public final class UserSteps {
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

    /** A stroke across the drawing screen's canvas, below its top bar, above the panels that open at the bottom. */
    static void draw(DrawingActivity drawing, int from) throws Exception {
        View canvas = drawing.findViewById(R.id.drawing);
        stroke(canvas, from, canvas.getHeight() * 0.12f, from + 60, canvas.getHeight() * 0.22f, 6);
        settle(10);
    }

    /** A finger moved over the view from one of its points to another, through its window. */
    static void stroke(View view, float fromX, float fromY, float toX, float toY, int steps) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, fromX, fromY);
        ToolsTest.pass(16);
        for (int i = 1; i <= steps; i++) {
            float t = i / (float) steps;
            touch(view, down, down + i * 16 + 16, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * t, fromY + (toY - fromY) * t);
            ToolsTest.pass(16);
        }
        touch(view, down, down + steps * 16 + 700, MotionEvent.ACTION_UP, toX, toY);
        ToolsTest.pass(16);
    }

    /** A finger slides across the view from its right to its left, through its window. */
    static void swipeLeft(View view) throws Exception {
        stroke(view, view.getWidth() * 0.9f, view.getHeight() / 2f, view.getWidth() * 0.1f, view.getHeight() / 2f, 8);
        settle(10);
    }

    /** One touch event at that point of the view, through its window. */
    static void touch(View view, long down, long time, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0));
    }

    /**
     * A finger's tap at the middle of the view, through the window that shows it (its activity's,
     * dialog's or popup's); fails unless the view itself takes the tap.
     */
    public static void tap(View view) throws Exception {
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger's tap at that point of the view, through its window; fails unless the view takes it. */
    static void tapAt(View view, float localX, float localY) throws Exception {
        assertTrue(view + " is not shown", view.isShown());
        // the finger waits for what moves to settle, and scrolls the view into sight
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + localX, y = at[1] + localY;
        final boolean[] clicked = {false};
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int type) {
                clicked[0] |= type == AccessibilityEvent.TYPE_VIEW_CLICKED;
                super.sendAccessibilityEvent(host, type);
            }
        });
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, localX, localY);
        touch(view, down, down + 50, MotionEvent.ACTION_UP, localX, localY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        view.setAccessibilityDelegate(null);
        assertTrue("the tap at " + x + "," + y + " on " + view + ", reached another view: " + under(view.getRootView(), x, y), clicked[0]);
    }

    /** A finger held on the middle of the view, through its window, until the press is long. */
    static void longPress(View view) throws Exception {
        assertTrue(view + " is not shown", view.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The clickable views under that point of the window, the top one first. */
    private static String under(View view, float x, float y) {
        StringBuilder found = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                found.append(under(((ViewGroup) view).getChildAt(i), x, y));
            }
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.isShown() && view.isClickable() && x >= at[0] && y >= at[1] && x < at[0] + view.getWidth() && y < at[1] + view.getHeight()) {
            found.append(view).append(' ');
        }
        return found.toString();
    }

    /** The drawing screen's close button, and its answer handed to the screen that opened it. */
    static Intent close(DrawingActivity drawing, Activity opener) throws Exception {
        tap(drawing.findViewById(R.id.btn_close));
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

    /** The row at that position of the list under that view, scrolled into the list's view. */
    static RecyclerView.ViewHolder row(View root, int listId, int position) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A user who has started the app before: the gallery opens no drawing by itself. */
    static void returningUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("appOpenedFirstTime", false).commit();
    }

    /** The gallery's new-drawing button (the empty gallery's, or the new-drawing card's) opens a new drawing. */
    static DrawingActivity openNewDrawing(ProjectsGalleryActivity gallery) throws Exception {
        tap(newDrawingButton(gallery));
        return follow(gallery, DrawingActivity.class);
    }

    static View newDrawingButton(ProjectsGalleryActivity gallery) {
        View empty = gallery.findViewById(R.id.empty_gallery_container);
        return (empty.isShown() ? empty : row(gallery, R.id.project_list, 0).itemView).findViewById(R.id.btn_create_new_drawing);
    }

    static void click(Activity activity, int id) throws Exception {
        tap(onScreen(activity.getWindow().getDecorView(), id));
        settle(10);
    }

    /** The view with that id that shows within the window (pages beside the shown one have their own). */
    static View onScreen(View root, int id) {
        for (View view : all(root, View.class)) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            if (view.getId() == id && view.isShown() && at[0] >= 0 && at[0] < root.getWidth()) return view;
        }
        return root.findViewById(id);
    }

    /** A finger drags the bar's thumb to the value, through the window. */
    static void drag(SeekBar bar, int progress) throws Exception {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(bar, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, down, down + 50, MotionEvent.ACTION_MOVE, x, y);
        touch(bar, down, down + 100, MotionEvent.ACTION_UP, x, y);
        assertEquals(progress, bar.getProgress());
        settle(5);
    }

    /** The action that the project's log holds last. */
    static UndoAction lastAction(DrawingActivity drawing) throws Exception {
        ToolsTest.actions(drawing.getDrawingEngine());
        Thread.sleep(300);
        List<UndoAction> logged = new ActionLog(drawing.getConfiguration().getProject()).loadActionsStrict(drawing, 0, null);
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
