/*
 * Drives the finished-drawing page of the app under Robolectric, as a user would. Each test builds
 * a drawing with `finished`, which sets up a returning user, opens a new drawing from the gallery,
 * draws strokes and taps next. It then picks export options with `option` or starts and aborts
 * them with `cancel`. Exports complete only after many looper rounds, so `awaited` polls the
 * fragment managers until the result fragment appears. Results are checked through files on the
 * emulated external storage, the latest toast, started intents and the default shared preferences.
 * The last test checks the settings screen on its own, with the app marked debuggable.
 */
package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.tap;
import static com.telnevia.artboard.activity.UserSteps.all;
import static com.telnevia.artboard.activity.UserSteps.drag;
import static com.telnevia.artboard.activity.UserSteps.draw;
import static com.telnevia.artboard.activity.UserSteps.openNewDrawing;
import static com.telnevia.artboard.activity.UserSteps.returningUser;
import static com.telnevia.artboard.activity.UserSteps.shown;
import static com.telnevia.artboard.activity.UserSteps.settle;
import static com.telnevia.artboard.activity.UserSteps.startGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import garteto.brushpanel.GifExportFragment;
import garteto.canvas2.GenerationProgressDialog;
import garteto.brushpanel.VideoPreviewFragment;
import garteto.brushpanel.SaveShareFragment;

import com.hdsldjjf.hfskfs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Save and share, GIF and video export, as a user finishes a drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {
    /** A new drawing with some strokes and one of that many touch points, finished: the save and share page. */
    private static DrawingActivity finished(int strokes, int longStroke) throws Exception {
        // This must run before the gallery starts, so the gallery opens no drawing by itself and
        // openNewDrawing can find the new-drawing button.
        returningUser();
        DrawingActivity drawing = openNewDrawing(startGallery(new Intent()));
        // Each short stroke starts 40 px right of the last one; with two strokes they start at x
        // 20 and x 60.
        for (int i = 0; i < strokes; i++) draw(drawing, 20 + 40 * i);
        View canvas = drawing.findViewById(R.id.drawing);
        // longStroke is the number of move steps of one extra diagonal stroke, from 20% to 70% of
        // the canvas height; zero skips it.
        if (longStroke > 0) UserSteps.stroke(canvas, 20, canvas.getHeight() * 0.2f, 300, canvas.getHeight() * 0.7f, longStroke);
        tap(drawing.findViewById(R.id.btn_next));
        // Thirty rounds give the switch to the save and share page time to finish before callers
        // read its views.
        settle(30);
        return drawing;
    }

    private static void option(DrawingActivity drawing, int image) throws Exception {
        // The id names the option's image, and its parent is the view that takes the click; tap
        // fails unless that parent itself registers it.
        View option = (View) drawing.findViewById(image).getParent();
        assertTrue(option.isShown());
        tap(option);
        settle(20);
    }

    /** The fragment of that type once the export shows it. */
    private static <T extends android.support.v4.app.Fragment> T awaited(android.support.v4.app.FragmentManager manager, Class<T> type) throws Exception {
        T found = null;
        // Polls for at most 300 rounds of settle(1) and stops on the first round the fragment is
        // found; if it never appears, the assertion below fails.
        for (int i = 0; i < 300 && found == null; i++) {
            settle(1);
            // shown also searches child fragment managers, so a fragment nested inside another is
            // found too.
            found = shown(manager, type);
        }
        assertNotNull(found);
        return found;
    }

    /** The option starts an export, and the progress dialog's cancel button is pressed as soon as it can be. */
    private static void cancel(DrawingActivity drawing, int image) throws Exception {
        tap(((View) drawing.findViewById(image).getParent()));
        View button = null;
        // Stops once the cancel button exists and is enabled; after 20000 rounds without one, the
        // tap below gets a null or disabled view and fails.
        for (int i = 0; i < 20000 && (button == null || !button.isEnabled()); i++) {
            // until the dialog shows, time runs; then only what is posted runs, so the button is seen at once
            if (button == null) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2));
            else shadowOf(android.os.Looper.getMainLooper()).idle();
            // Either a missing dialog or a dialog whose view is not built yet leaves the button
            // null, so the loop keeps waiting.
            GenerationProgressDialog dialog = shown(drawing.getSupportFragmentManager(), GenerationProgressDialog.class);
            button = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.generation_cancel);
            // Real time passes as well as looper time, for work that does not run on the main
            // looper.
            Thread.sleep(1);
        }
        tap(button);
        settle(50);
        // Once cancelled the dialog is gone; the callers then check that the export's result
        // fragment never appeared.
        assertNull(shown(drawing.getSupportFragmentManager(), GenerationProgressDialog.class));
    }

    @Test
    public void thePageShowsThePictureSavesItToPicturesAndSendsItToTheCompanionAppOrItsStorePage() throws Exception {
        DrawingActivity drawing = finished(2, 0);
        assertNotNull(((ImageView) drawing.findViewById(R.id.image)).getDrawable());
        option(drawing, R.id.gallery_image);
        // Saved pictures go to a folder under the public Pictures directory that is named with the
        // app's label.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                drawing.getApplicationInfo().loadLabel(drawing.getPackageManager()).toString());
        File[] saved = pictures.listFiles();
        // Exactly one file means the gallery option saved the picture once.
        assertEquals(1, saved.length);
        // the default background makes a JPEG, saved under its own name
        assertTrue(saved[0].getName().endsWith(".jpg"));
        // JPEG data begins with the byte 0xFF, so this checks the content as well as the name.
        assertEquals(0xFF, new java.io.FileInputStream(saved[0]).read());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getName()));

        View top = drawing.findViewById(R.id.top_panel);
        // The second image button of the top panel; with the companion app absent, its tap starts
        // the store page intent.
        tap(all(top, android.widget.ImageButton.class).get(1));
        Intent store = shadowOf(drawing).getNextStartedActivity();
        assertEquals("market://details?id=com.renlenex.studio", store.getDataString());

        // with the companion app installed, the page's editor button opens the picture in it
        android.content.pm.PackageInfo companion = new android.content.pm.PackageInfo();
        companion.packageName = "com.renlenex.studio";
        // Installing the package in the shadow package manager makes the app find the companion
        // app on its next check.
        shadowOf(drawing.getPackageManager()).installPackage(companion);
        tap(((android.view.ViewGroup) top).getChildAt(1));
        Intent editor = shadowOf(drawing).getNextStartedActivity();
        // The editor intent carries the saved picture's path in its data.
        assertTrue(editor.getDataString().startsWith("renlenex://editor?path="));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theGifOptionIsCancelledOrReplaysTheDrawingPreviewsItAtTheChosenSpeedEncodesSavesAndSharesIt() throws Exception {
        // a full-HD phone's drawing, whose replay lasts past the moment the cancel button is pressed
        DrawingActivity drawing = finished(4, 0);
        // A cancelled GIF export must leave no GIF page behind; the export is then started again
        // and run to the end.
        cancel(drawing, R.id.export_gif_image);
        assertNull(shown(drawing.getSupportFragmentManager(), GifExportFragment.class));
        option(drawing, R.id.export_gif_image);
        GifExportFragment gif = awaited(drawing.getSupportFragmentManager(), GifExportFragment.class);
        // The speed bar is the third child of the speed panel; drag asserts that the bar reports
        // progress 5 afterwards.
        SeekBar speed = (SeekBar) ((android.view.ViewGroup) gif.getView().findViewById(R.id.speed_panel)).getChildAt(2);
        drag(speed, 5);
        // The second image button of the GIF page's top panel starts encoding, and the save page
        // opens as a child of the GIF fragment.
        tap(all(gif.getView().findViewById(R.id.top_panel), android.widget.ImageButton.class).get(1));
        SaveShareFragment page = awaited(gif.getChildFragmentManager(), SaveShareFragment.class);
        // The encoded file's path reaches the save page in its "file-key" argument.
        File encoded = new File(page.getArguments().getString("file-key"));
        byte[] head = new byte[6];
        try (java.io.FileInputStream in = new java.io.FileInputStream(encoded)) {
            in.read(head);
        }
        // A GIF file starts with these six ASCII bytes.
        assertEquals("GIF89a", new String(head, "US-ASCII"));
        tap(((View) page.getView().findViewById(R.id.gallery_image).getParent()));
        settle(10);
        // The toast names the saved file, so its ending shows which format was saved.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".gif"));
        // the GIF page's share button sends it to the companion app, here its store page
        tap(((android.view.ViewGroup) page.getView().findViewById(R.id.top_panel)).getChildAt(1));
        assertEquals("market://details?id=com.renlenex.studio", shadowOf(drawing).getNextStartedActivity().getDataString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theVideoOptionIsCancelledOrRecordsTheDrawingPreviewsAndSavesTheVideo() throws Exception {
        // the device's player plays any recorded file as a one-second video
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Four short strokes plus one long stroke of 150 move steps.
        DrawingActivity drawing = finished(4, 150);
        cancel(drawing, R.id.export_video_image);
        assertNull(shown(drawing.getSupportFragmentManager(), VideoPreviewFragment.class));
        // After the cancelled run, the export is started again and must end on the video preview.
        option(drawing, R.id.export_video_image);
        VideoPreviewFragment preview = awaited(drawing.getSupportFragmentManager(), VideoPreviewFragment.class);
        assertTrue(new File(preview.getArguments().getString("videoPath")).length() > 0);
        // The page's gallery option stays reachable while the preview shows, and saves the video
        // file.
        option(drawing, R.id.gallery_image);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".mp4"));

        // the preview's settings: 1080p and two seconds, kept in the preferences, record the video again
        tap(all(preview.getView().findViewById(R.id.video_controls_anchor), android.widget.ImageButton.class).get(0));
        settle(10);
        android.support.v4.app.DialogFragment settings = (android.support.v4.app.DialogFragment)
                preview.getFragmentManager().findFragmentByTag("video_export_settings");
        View panel = settings.getView();
        java.util.List<android.widget.Spinner> spinners = all(panel, android.widget.Spinner.class);
        java.util.List<android.widget.Button> buttons = all(panel, android.widget.Button.class);
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(1);
        settle(5);
        // The second button of the dialog confirms the choices.
        tap(buttons.get(1));
        // The preference is written after the dialog closes, so it is polled for at most 300
        // rounds before the assertion.
        for (int i = 0; i < 300 && !"1080,1920".equals(PreferenceManager.getDefaultSharedPreferences(drawing).getString("videoSize", null)); i++) settle(1);
        assertEquals("1080,1920", PreferenceManager.getDefaultSharedPreferences(drawing).getString("videoSize", null));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(drawing).getInt("videoDuration", 0));
        settle(5);
        // Recording again shows the progress dialog; this waits up to 500 rounds for it to close.
        for (int i = 0; i < 500 && shown(drawing.getSupportFragmentManager(), GenerationProgressDialog.class) != null; i++) settle(1);
        assertNotNull(shown(drawing.getSupportFragmentManager(), VideoPreviewFragment.class));
        // two seconds hold at most 120 frames, fewer than the drawing's touch points (the stand-in
        // encoder writes 8 bytes a frame)
        assertTrue(new File(preview.getArguments().getString("videoPath")).length() / 8 <= 121);
        // the page's back arrow leaves the video for the picture
        assertFalse(drawing.findViewById(R.id.image).isShown());
        // The first image button of the drawing's top panel is the back arrow.
        tap(all(drawing.findViewById(R.id.top_panel), android.widget.ImageButton.class).get(0));
        settle(10);
        assertTrue(drawing.findViewById(R.id.image).isShown());
        assertFalse(preview.getView().isShown());
    }

    @Test
    public void theSettingsScreenShowsTheVersionAndItsDebugSwitchTurnsAnalyticsDebugModeOn() throws Exception {
        // The flag is set on the application before the settings activity is built, so the screen
        // is built as for a debuggable app.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        SettingsActivity settings = org.robolectric.Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(10);
        // The preference fragment is the activity's content view.
        android.preference.PreferenceFragment screen = (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("2.5.9", screen.findPreference(settings.getString(R.string.pref_version_name)).getSummary().toString());
        android.widget.ListView list = (android.widget.ListView) screen.getView().findViewById(android.R.id.list);
        // The second row of the preference list is the debug switch; tapping it sets the analytics
        // singleton's debug mode.
        tap(list.getChildAt(1));
        settle(5);
        assertTrue(com.renlenex.analytics.PAanalytics.INSTANCE.isAnalyticsDebugMode());
    }
}
