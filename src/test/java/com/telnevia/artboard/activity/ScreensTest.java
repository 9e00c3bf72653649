/*
 * Opens the gallery, the canvas size screen and the drawing screen one after another under
 * Robolectric. On the drawing screen it then taps through the tool buttons, the layers and
 * background panels and the next button. A key view is checked after each step. Between steps,
 * pass moves the main looper's clock forward by the same span that real time passes.
 */
package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.tap;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;


import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Each screen opens as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private static void pass(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Sleeping for the same span lets threads other than the main looper run for that time.
        Thread.sleep(millis);
    }

    /** The app's application serves one test a JVM, so the screens open in turn in one test. */
    @Test
    public void theScreensAndPanelsOpenInTurn() throws Exception {
        ProjectsGalleryActivity gallery = Robolectric.buildActivity(ProjectsGalleryActivity.class).setup().get();
        for (int i = 0; i < 10; i++) pass(20);
        assertNotNull(gallery.findViewById(R.id.btn_create_new_drawing));
        Intent sizeIntent = new Intent(gallery, SelectCanvasSizeActivity.class);
        // The size screen starts with a 300 by 200 Size under "selectedSize".
        sizeIntent.putExtra("selectedSize", new Size(300, 200));
        SelectCanvasSizeActivity sizes = Robolectric.buildActivity(SelectCanvasSizeActivity.class, sizeIntent).setup().get();
        for (int i = 0; i < 10; i++) pass(20);
        assertNotNull(sizes.getWindow().getDecorView());

        // Storage permissions are granted before the drawing screen is built, as UserSteps does
        // before the gallery starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawingActivity.class);
        intent.putExtra("canvas_size", new Size(300, 200));
        ActivityController<DrawingActivity> controller = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        // Fifty rounds of 20 ms, one second of looper time, pass before the engine is read.
        for (int i = 0; i < 50; i++) pass(20);
        DrawingActivity activity = controller.get();
        assertNotNull(activity.getDrawingEngine());
        // One stroke starting at x 40 gives the tools a drawing with content.
        UserSteps.draw(activity, 40);
        // the colour picker is closed by its done button before the layers panel opens
        int[] buttons = {R.id.btn_brush, R.id.btn_eraser, R.id.btn_smudge, R.id.btn_text, R.id.btn_floodFill,
                R.id.btn_shape, R.id.btn_color, R.id.color_done, R.id.btn_toggle_layers_panel};
        // The order matters: tap asserts each view is shown, so color_done is tapped only after
        // btn_color opens the picker, and 400 ms pass after each tap.
        for (int id : buttons) {
            tap(activity.findViewById(id));
            for (int i = 0; i < 20; i++) pass(20);
        }
        // the background layer heads the layers list; its item opens the background panel
        tap(UserSteps.row(activity, R.id.layer_list, 0).itemView);
        for (int i = 0; i < 20; i++) pass(20);
        assertNotNull(activity.findViewById(R.id.background_preview_view));
        // After the background panel, next must lead to the export page.
        tap(activity.findViewById(R.id.btn_next));
        for (int i = 0; i < 40; i++) pass(20);
        assertNotNull(activity.findViewById(R.id.export_container));
    }
}
