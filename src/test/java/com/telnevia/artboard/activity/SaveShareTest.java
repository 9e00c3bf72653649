package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.draw;
import static com.telnevia.artboard.activity.UserSteps.follow;
import static com.telnevia.artboard.activity.UserSteps.settle;
import static com.telnevia.artboard.activity.UserSteps.startGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.hdsldjjf.hfskfs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Save and share, GIF and video export, as a user finishes a drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {
    /** A new drawing with two strokes, finished: the save and share page. */
    private static DrawingActivity finished() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("appOpenedFirstTime", false).commit();
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        gallery.findViewById(R.id.fab_add_new_project).performClick();
        DrawingActivity drawing = follow(gallery, DrawingActivity.class);
        draw(drawing, 20);
        draw(drawing, 80);
        drawing.findViewById(R.id.btn_next).performClick();
        settle(30);
        return drawing;
    }

    private static void option(DrawingActivity drawing, int image) throws Exception {
        ((View) drawing.findViewById(image).getParent()).performClick();
        settle(20);
    }

    @Test
    public void thePageShowsThePictureSavesItToPicturesAndSendsItToTheCompanionAppOrItsStorePage() throws Exception {
        DrawingActivity drawing = finished();
        assertNotNull(((ImageView) drawing.findViewById(R.id.image)).getDrawable());
        option(drawing, R.id.gallery_image);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                drawing.getApplicationInfo().loadLabel(drawing.getPackageManager()).toString());
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getName()));

        View top = drawing.findViewById(R.id.top_panel);
        ((android.view.ViewGroup) top).getChildAt(2).performClick();
        Intent store = shadowOf(drawing).getNextStartedActivity();
        assertEquals("market://details?id=com.renlenex.studio", store.getDataString());
    }
}
