/*
 * Drives the drawing screen under Robolectric as a user would, by tapping, sliding, dragging and
 * dropping on real views through the UserSteps helpers. Results are then read back from the
 * drawing engine through ToolsTest.ask: layers, background, brush colour or selected layer. Every
 * test starts from newDrawing, so the layer list begins with the background row and one layer.
 * Local helpers build the gestures: choose picks a popup row, moveFinger and slide send timed
 * touch sequences, and drop delivers a drag-and-drop. Steps are followed by settle calls before
 * anything is checked. Tests share no fields; what should outlive a drawing, such as palettes and
 * the picked palette, is checked by opening a second drawing within the same test.
 */
package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.tap;
import static com.telnevia.artboard.activity.UserSteps.touch;
import static com.telnevia.artboard.activity.UserSteps.click;
import static com.telnevia.artboard.activity.UserSteps.draw;
import static com.telnevia.artboard.activity.UserSteps.first;
import static com.telnevia.artboard.activity.UserSteps.lastAction;
import static com.telnevia.artboard.activity.UserSteps.openNewDrawing;
import static com.telnevia.artboard.activity.UserSteps.returningUser;
import static com.telnevia.artboard.activity.UserSteps.shown;
import static com.telnevia.artboard.activity.UserSteps.row;
import static com.telnevia.artboard.activity.UserSteps.settle;
import static com.telnevia.artboard.activity.UserSteps.startGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Pair;
import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;
import android.view.MotionEvent;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.ToolsTest;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.engine.DrawEngine;
import com.telnevia.artboard.application.DrawingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.io.File;
import java.util.List;

import garteto.brushpanel.BackgroundFragment;
import garteto.dialog.RenameDialogFragment;
import garteto.picker.ArgbPickerFragment;
import com.renlenex.color_picker_lib.view.PickedColorPreview;
import garteto.undo.SetFillColorAction;
import garteto.undo.TransformAction;
import garteto.undo.BrushStrokeAction;

/** The drawing screen's panels: layers, layer options, background, colour pickers and palettes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class PanelsTest {
    /** A new drawing with a first stroke. */
    private DrawingActivity newDrawing() throws Exception {
        returningUser();
        // The gallery is started with an empty intent, and openNewDrawing returns the drawing
        // activity that it opens.
        DrawingActivity drawing = openNewDrawing(startGallery(new Intent()));
        draw(drawing, 40);
        return drawing;
    }

    private static List<LayerInfo> layers(DrawingActivity drawing) throws Exception {
        // getLayers answers with the layer list paired with the background; only the list is
        // returned. Index 0 is the bottom layer, as the drag step below treats it.
        Pair<List<LayerInfo>, BackgroundLayerInfo> layers = ToolsTest.ask(drawing.getDrawingEngine(), Command::getLayers);
        return layers.first;
    }

    /** Picks the row of the popup menu that is showing. */
    private static void choose(int position) throws Exception {
        // Robolectric's shadow application keeps the latest popup window, so this must follow
        // directly the click that opened the menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = first(popup.getContentView(), ListView.class);
        // A ListView holds child views only for its visible rows, so the position is offset by the
        // first visible one. For example, position 1 with first visible 0 gives child 1.
        tap(list.getChildAt(position - list.getFirstVisiblePosition()));
        settle(10);
    }

    @Test
    public void theLayersPanelListsAddsSelectsHidesReordersAndRemovesLayers() throws Exception {
        DrawingActivity drawing = newDrawing();
        click(drawing, R.id.btn_toggle_layers_panel);
        // Two rows: the background row, which is always row 0 of this list, plus the one layer
        // made by the first stroke.
        assertEquals(2, ((android.support.v7.widget.RecyclerView) drawing.findViewById(R.id.layer_list)).getAdapter().getItemCount());
        click(drawing, R.id.btn_new_layer);
        choose(0);
        // Row 0 of the new-layer menu adds a layer. The count here excludes the background, so two
        // layers now exist.
        assertEquals(2, layers(drawing).size());

        File file = new File(drawing.getCacheDir(), "layer.png");
        // A 40 by 30 red PNG in the cache directory is handed back as if it were the photo the
        // user picked.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        BitmapUtils.saveCompressedBitmap(file, photo, Bitmap.CompressFormat.PNG);
        click(drawing, R.id.btn_new_layer);
        choose(1);
        // Row 1 of the menu starts an activity for a result, and its intent is answered with the
        // file's URI.
        Intent picker = shadowOf(drawing).getNextStartedActivityForResult().intent;
        shadowOf(drawing).receiveResult(picker, DrawingActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Polls up to 50 times with settle(2) until the third layer shows up, because the import
        // can land several settles after the result.
        for (int i = 0; i < 50 && layers(drawing).size() < 3; i++) settle(2);
        assertEquals(3, layers(drawing).size());
        // a photo that can't be kept with the project adds no layer and says so
        File imports = drawing.getConfiguration().getProject().getImportsFolder();
        com.renlenex.draw.util.FileUtils.deleteRecursively(imports);
        // A plain file now stands where the imports folder was, so the picked photo has nowhere to
        // be copied.
        assertTrue(imports.createNewFile());
        click(drawing, R.id.btn_new_layer);
        choose(1);
        picker = shadowOf(drawing).getNextStartedActivityForResult().intent;
        shadowOf(drawing).receiveResult(picker, DrawingActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Waits up to 50 rounds for any toast before its text is compared.
        for (int i = 0; i < 50 && org.robolectric.shadows.ShadowToast.getLatestToast() == null; i++) settle(2);
        assertEquals("Can't add photo layer, please try again", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(3, layers(drawing).size());
        // Removes the blocking file so the imports path is free again for the rest of the test.
        imports.delete();

        // The layer added last is selected, which is position 2 of three.
        assertEquals(2, (int) ToolsTest.<Integer>ask(drawing.getDrawingEngine(), Command::getSelectedLayerPosition));
        // List row 1 is layer position 0, because row 0 is the background; tapping it selects that
        // layer.
        tap(row(drawing, R.id.layer_list, 1).itemView);
        settle(5);
        assertEquals(0, (int) ToolsTest.<Integer>ask(drawing.getDrawingEngine(), Command::getSelectedLayerPosition));
        tap(row(drawing, R.id.layer_list, 1).itemView.findViewById(R.id.btn_toggle_visibility));
        settle(5);
        assertFalse(layers(drawing).get(0).visible);

        // a long press on the bottom layer's row drags it to the top (the panel takes it on the
        // second press): the layers keep the order that the list shows, logged as one move
        List<String> order = new java.util.ArrayList<>();
        // The expected order is the current ids with the bottom one moved to the end.
        for (LayerInfo layer : layers(drawing)) order.add(layer.id.toString());
        String bottom = order.remove(0);
        order.add(bottom);
        // The engine's action count before the drag, so the drag can be shown to log exactly one
        // action.
        int logged = ToolsTest.actions(drawing.getDrawingEngine());
        settle(5);
        View row = ((android.support.v7.widget.RecyclerView) drawing.findViewById(R.id.layer_list)).findViewHolderForAdapterPosition(1).itemView;
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) drawing.findViewById(R.id.layer_list);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Up to two drags, stopping as soon as position 0 holds a different id, because the panel
        // may only take the drag on the second press.
        for (int attempt = 0; attempt < 2 && layers(drawing).get(0).id.toString().equals(bottom); attempt++) {
            // Held 700 ms, then twelve steps of a fifth of a row height upward, 2.4 rows in all.
            moveFinger(list, x, y, 700, 0, -row.getHeight() / 5f);
            settle(20);
        }
        settle(20);
        List<String> moved = new java.util.ArrayList<>();
        for (LayerInfo layer : layers(drawing)) moved.add(layer.id.toString());
        assertEquals(order, moved);
        assertEquals(logged + 1, ToolsTest.actions(drawing.getDrawingEngine()));
        assertTrue(lastAction(drawing) instanceof garteto.undo.MoveLayerAction);

        // a swipe across the bottom layer's row removes that layer
        String removed = layers(drawing).get(0).id.toString();
        row = row(drawing, R.id.layer_list, 1).itemView;
        y = row.getTop() + row.getHeight() / 2f;
        // A 20 ms hold at x = 20, then twelve steps of 35 px right, 420 px in all: a swipe rather
        // than a long-press drag.
        moveFinger(list, 20, y, 20, 35, 0);
        settle(40);
        // Three layers less the removed one; the id check below confirms the removed one was the
        // bottom layer.
        assertEquals(2, layers(drawing).size());
        assertFalse(layers(drawing).get(0).id.toString().equals(removed));
    }

    /**
     * A finger on the list at (x, y), held for holdMillis, then moved twelve steps of (dx, dy)
     * 20 ms apart and lifted, through the window.
     */
    private static void moveFinger(View list, float x, float y, long holdMillis, float dx, float dy) {
        // Every event carries the same down time, so the list sees one gesture.
        long down = SystemClock.uptimeMillis();
        touch(list, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Idling the main looper moves Robolectric's clock by the hold, which lets time-based
        // handlers such as a long press fire before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        for (int i = 1; i <= 12; i++) {
            // Offsets grow with each step: step i is at (x + i·dx, y + i·dy), so dy = -10 gives
            // -10, -20, … -120.
            touch(list, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Lifted at the last move's point, x + 12·dx and y + 12·dy.
        touch(list, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + 12 * dx, y + 12 * dy);
    }

    /** A tap on the selected layer's row opens its options. */
    private static void options(DrawingActivity drawing) throws Exception {
        // The row is the selected position plus one, because row 0 of the layer list is the
        // background.
        int selected = ToolsTest.<Integer>ask(drawing.getDrawingEngine(), Command::getSelectedLayerPosition);
        tap(row(drawing, R.id.layer_list, selected + 1).itemView);
        settle(10);
    }

    @Test
    public void theLayerOptionsChangeBlendOpacityLockOrderCopyClearMergeDeleteAndTransform() throws Exception {
        DrawingActivity drawing = newDrawing();
        click(drawing, R.id.btn_toggle_layers_panel);
        click(drawing, R.id.btn_new_layer);
        choose(0);
        options(drawing);
        SeekBar opacity = (SeekBar) drawing.findViewById(R.id.opacity_seekBar);
        // The listener is called by hand in start, change, stop order, with fromUser true, as a
        // finger drag would call it. setProgress only moves the thumb.
        SeekBar.OnSeekBarChangeListener slider = shadowOf(opacity).getOnSeekBarChangeListener();
        slider.onStartTrackingTouch(opacity);
        opacity.setProgress(40);
        slider.onProgressChanged(opacity, 40, true);
        settle(5);
        slider.onStopTrackingTouch(opacity);
        settle(5);
        // Layer 1 is the new, selected layer; the opacity is allowed to differ from 40 by half a
        // unit.
        assertEquals(40, layers(drawing).get(1).opacity, 0.5f);
        Spinner blend = (Spinner) drawing.findViewById(R.id.chosen_blend_mode_spinner);
        // Only a change away from NORMAL is checked, not which mode item 2 is.
        blend.setSelection(2);
        settle(10);
        assertFalse(layers(drawing).get(1).blendMode == BlendMode.NORMAL);
        click(drawing, R.id.btn_lock_layer);
        assertTrue(layers(drawing).get(1).locked);
        // the row shows the lock, and a tap on it unlocks the layer
        View lock = row(drawing, R.id.layer_list, 2).itemView.findViewById(R.id.btn_toggle_lock_state);
        assertEquals(View.VISIBLE, lock.getVisibility());
        tap(lock);
        settle(5);
        assertFalse(layers(drawing).get(1).locked);

        options(drawing);
        click(drawing, R.id.btn_copy_layer);
        assertEquals(3, layers(drawing).size());
        // The copy is placed at index 2, the top, and its id is tracked through the moves that
        // follow.
        String top = layers(drawing).get(2).id.toString();
        options(drawing);
        click(drawing, R.id.btn_move_layer_down);
        // Moving down puts the copy at index 1, and moving up returns it to index 2.
        assertEquals(top, layers(drawing).get(1).id.toString());
        options(drawing);
        click(drawing, R.id.btn_move_layer_up);
        assertEquals(top, layers(drawing).get(2).id.toString());
        options(drawing);
        click(drawing, R.id.btn_clean_layer);
        // Clearing is logged as a fill-colour action rather than as a removal.
        assertTrue(lastAction(drawing) instanceof SetFillColorAction);
        options(drawing);
        click(drawing, R.id.btn_merge_layer);
        // Merging takes three layers to two, and deleting then leaves one.
        assertEquals(2, layers(drawing).size());
        options(drawing);
        click(drawing, R.id.btn_delete_layer);
        assertEquals(1, layers(drawing).size());

        options(drawing);
        click(drawing, R.id.btn_transform_layer);
        click(drawing, R.id.btn_flip_horizontal);
        click(drawing, R.id.btn_rotate_cw);
        click(drawing, R.id.btn_done);
        // Flip and rotate are applied together by done and checked as a single last action.
        assertTrue(lastAction(drawing) instanceof TransformAction);
    }

    private static BackgroundLayerInfo background(DrawingActivity drawing) throws Exception {
        // Asks the engine for the background state that the background tests read.
        return ToolsTest.<BackgroundLayerInfo>ask(drawing.getDrawingEngine(), Command::getBackgroundLayer);
    }

    /** The background row of the layers panel opens the background panel. */
    private static void openBackground(DrawingActivity drawing) throws Exception {
        tap(row(drawing, R.id.layer_list, 0).itemView);
        settle(20);
    }

    private static View backgroundPanel(DrawingActivity drawing) {
        return shown(drawing.getSupportFragmentManager(), BackgroundFragment.class).getView();
    }

    /** The button in that cell of the bar, under its word. */
    private static View button(View bar, int cell) {
        // Each cell of the bar is a group with the button as its first child and the word after
        // it.
        return ((ViewGroup) ((ViewGroup) bar).getChildAt(cell)).getChildAt(0);
    }

    /** The panel's done button. */
    private static void apply(DrawingActivity drawing) throws Exception {
        // Cell 2 of the top panel is done; cell 0, tapped near the end of the background test,
        // leaves the panel without applying.
        tap(button(backgroundPanel(drawing).findViewById(R.id.top_panel), 2));
        settle(20);
    }

    /** A finger slides along the bar from its start to that fraction of its width. */
    private static void slide(View bar, float fraction) throws Exception {
        // Down at x = 1, then move and up 50 ms and 100 ms later at width·fraction - 1, all on the
        // bar's middle line. For example, width 300 and fraction 1/3 end at x = 99.
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        touch(bar, down, down, MotionEvent.ACTION_DOWN, 1, y);
        touch(bar, down, down + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction - 1, y);
        touch(bar, down, down + 100, MotionEvent.ACTION_UP, bar.getWidth() * fraction - 1, y);
        settle(5);
    }

    @Test
    public void theBackgroundPanelSetsADownloadedTileAColourOrTransparency() throws Exception {
        DrawingApplication app = (DrawingApplication) RuntimeEnvironment.getApplication();
        // Waits up to 500 settles for the application's settings to load before the drawing opens.
        for (int i = 0; i < 500 && app.getSettings() == null; i++) settle(1);
        DrawingActivity drawing = newDrawing();
        click(drawing, R.id.btn_toggle_layers_panel);
        openBackground(drawing);
        // Row 2 of the background list is a downloadable tile. The loop waits up to 300 settles
        // for the file named "canvas" to appear in the engine's tile directory.
        tap(row(drawing, R.id.backgraund_list, 2).itemView);
        for (int i = 0; i < 300 && !new File(DrawEngine.getBackgroundTilesDir(), "canvas").isFile(); i++) settle(1);
        settle(10);
        apply(drawing);
        assertEquals("canvas", background(drawing).tileAssetName);
        // A tile background is not a colour fill.
        assertFalse(background(drawing).filledWithColor);

        click(drawing, R.id.btn_toggle_layers_panel);
        // Two toggles of the layers panel, so that its background row is shown again for the next
        // tap.
        click(drawing, R.id.btn_toggle_layers_panel);
        openBackground(drawing);
        // Row 0 of the background list opens the colour controls.
        tap(row(drawing, R.id.backgraund_list, 0).itemView);
        settle(10);
        // A third of the hue bar, with full saturation, is checked below as a colour whose green
        // exceeds both red and blue.
        slide(backgroundPanel(drawing).findViewById(R.id.hue_bar), 1 / 3f);
        slide(backgroundPanel(drawing).findViewById(R.id.saturation_bar), 1f);
        apply(drawing);
        assertTrue(background(drawing).filledWithColor);
        int colour = background(drawing).fillColor;
        assertTrue(Color.green(colour) > Color.red(colour) && Color.green(colour) > Color.blue(colour));

        // the colour panel's second button is the eyedropper: a tap on the preview picks the colour there
        click(drawing, R.id.btn_toggle_layers_panel);
        click(drawing, R.id.btn_toggle_layers_panel);
        openBackground(drawing);
        tap(row(drawing, R.id.backgraund_list, 0).itemView);
        settle(10);
        // The colour picker's parent holds the button bar as its first child; cell 2 of that bar
        // is the eyedropper.
        View buttons = (View) backgroundPanel(drawing).findViewById(R.id.color_picker).getParent();
        tap(button(((ViewGroup) buttons).getChildAt(0), 2));
        settle(10);
        View eyedropper = backgroundPanel(drawing).findViewById(R.id.eyeDropperRenderer);
        assertEquals(View.VISIBLE, eyedropper.getVisibility());
        View preview = backgroundPanel(drawing).findViewById(R.id.background_preview_view);
        long down = SystemClock.uptimeMillis();
        // A press and release at (5, 5) on the preview picks there, and the eyedropper overlay is
        // hidden afterwards.
        touch(preview, down, down, MotionEvent.ACTION_DOWN, 5, 5);
        settle(5);
        touch(preview, down, down + 50, MotionEvent.ACTION_UP, 5, 5);
        settle(10);
        assertEquals(View.GONE, eyedropper.getVisibility());
        // the eyedropper covers the screen while it picks, so cancel is pressed once it has closed
        tap(button(((ViewGroup) buttons).getChildAt(0), 0));
        settle(10);
        assertEquals(View.GONE, backgroundPanel(drawing).findViewById(R.id.eyeDropperRenderer).getVisibility());
        assertEquals(0, ((ViewGroup) backgroundPanel(drawing).findViewById(R.id.hsv_controls_container)).getChildCount());
        tap(button(backgroundPanel(drawing).findViewById(R.id.top_panel), 0));
        settle(10);

        click(drawing, R.id.btn_toggle_layers_panel);
        click(drawing, R.id.btn_toggle_layers_panel);
        openBackground(drawing);
        // The thumb of row 1 selects transparency, which applies as an invisible background.
        tap(row(drawing, R.id.backgraund_list, 1).itemView.findViewById(R.id.background_tile_thumb));
        apply(drawing);
        assertFalse(background(drawing).visible);
    }

    private static int strokeColour(DrawingActivity drawing) throws Exception {
        // Reads the colour from the last logged action, so the stroke must be the action logged
        // last.
        return ((BrushStrokeAction) lastAction(drawing)).getColor();
    }

    @Test
    public void theBarsTheWheelTheMixerAndTheEyedropperSetTheColourTheBrushDrawsWith() throws Exception {
        DrawingActivity drawing = newDrawing();
        click(drawing, R.id.btn_color);
        click(drawing, R.id.select_picker_hsb_hsv);
        // Menu row 1 shows the red, green and blue bars. Full red with zero green and blue should
        // draw pure red, and the check allows red above 250.
        choose(1);
        slide(drawing.findViewById(R.id.red_bar), 1f);
        slide(drawing.findViewById(R.id.green_bar), 0f);
        slide(drawing.findViewById(R.id.blue_bar), 0f);
        click(drawing, R.id.color_done);
        UserSteps.draw(drawing, 20);
        int red = strokeColour(drawing);
        assertTrue(Color.red(red) > 250 && Color.green(red) == 0 && Color.blue(red) == 0);

        click(drawing, R.id.btn_color);
        click(drawing, R.id.select_picker_hsb_hsv);
        // Menu row 2 shows the hue, saturation and value bars inside hsv_controls.
        choose(2);
        View hsv = drawing.findViewById(R.id.hsv_controls);
        slide(hsv.findViewById(R.id.hue_bar), 1 / 3f);
        slide(hsv.findViewById(R.id.saturation_bar), 1f);
        slide(hsv.findViewById(R.id.value_bar), 1f);
        click(drawing, R.id.color_done);
        UserSteps.draw(drawing, 50);
        int green = strokeColour(drawing);
        assertTrue(Color.green(green) > Color.red(green) && Color.green(green) > Color.blue(green));

        click(drawing, R.id.btn_color);
        click(drawing, R.id.select_picker_hsb_hsv);
        // Menu row 0 shows the hue wheel. The colour is read before the gesture so the ring's
        // effect can be compared.
        choose(0);
        View wheel = drawing.findViewById(R.id.hue_wheel_bar);
        int barred = colour(drawing);
        long down = SystemClock.uptimeMillis();
        // From the top middle to the right middle, a quarter turn along the ring.
        touch(wheel, down, down, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 2);
        touch(wheel, down, down + 50, MotionEvent.ACTION_MOVE, wheel.getWidth() - 2, wheel.getHeight() / 2f);
        touch(wheel, down, down + 100, MotionEvent.ACTION_UP, wheel.getWidth() - 2, wheel.getHeight() / 2f);
        settle(5);
        int ringed = colour(drawing);
        // a finger along the ring turns the hue
        assertFalse(ringed == barred);
        // a tap inside the ring's triangle picks saturation and value
        View triangle = drawing.findViewById(R.id.saturation_value_bar_triangle);
        // The triangle press reuses the earlier down time with later timestamps.
        touch(triangle, down, down + 200, MotionEvent.ACTION_DOWN, triangle.getWidth() / 3f, triangle.getHeight() / 2f);
        touch(triangle, down, down + 250, MotionEvent.ACTION_UP, triangle.getWidth() / 3f, triangle.getHeight() / 2f);
        settle(5);
        assertFalse(colour(drawing) == ringed);
        click(drawing, R.id.color_done);
        UserSteps.draw(drawing, 80);
        int wheeled = strokeColour(drawing);
        assertFalse(wheeled == green);

        click(drawing, R.id.btn_color);
        ((android.support.v4.view.ViewPager) drawing.findViewById(R.id.picker_pager)).setCurrentItem(1);
        settle(10);
        View mixer = drawing.findViewById(R.id.mixer_ring_view);
        down = SystemClock.uptimeMillis();
        // From the top middle of the mixer ring to its left middle.
        touch(mixer, down, down, MotionEvent.ACTION_DOWN, mixer.getWidth() / 2f, 4);
        touch(mixer, down, down + 50, MotionEvent.ACTION_MOVE, 4, mixer.getHeight() / 2f);
        touch(mixer, down, down + 100, MotionEvent.ACTION_UP, 4, mixer.getHeight() / 2f);
        settle(5);
        click(drawing, R.id.color_done);
        UserSteps.draw(drawing, 110);
        int mixed = strokeColour(drawing);
        assertFalse(mixed == wheeled);

        // the eyedropper takes the colour under the finger on the canvas
        click(drawing, R.id.btn_color);
        click(drawing, R.id.eyedropper_button);
        View canvas = drawing.findViewById(R.id.drawing);
        down = SystemClock.uptimeMillis();
        // A press held at (300, 300) on the canvas; the engine's colour then differs from the
        // mixed one.
        touch(canvas, down, down, MotionEvent.ACTION_DOWN, 300, 300);
        settle(5);
        touch(canvas, down, down + 100, MotionEvent.ACTION_UP, 300, 300);
        settle(10);
        assertFalse(ToolsTest.<Integer>ask(drawing.getDrawingEngine(), Command::getColor) == mixed);
    }

    /** The palette slot under the picker. */
    private static View slot(ArgbPickerFragment picker, int position) {
        // A palette slot is found by row position inside the picker's own view, not the
        // activity's.
        return row(picker.getView(), R.id.palette_recycler_view, position).itemView.findViewById(R.id.palette_item);
    }

    /** The system hands the drop target the clip that the long press started: the colour, then the slot. */
    private static void drop(View target, int colour, int position) {
        // The clip holds two text items: the colour first, then the slot position it came from.
        ClipData clip = new ClipData("colour", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(String.valueOf(colour)));
        clip.addItem(new ClipData.Item(String.valueOf(position)));
        // The drop goes straight to the target, and a drag-ended event follows so the drag
        // finishes.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
    }

    private static int colour(DrawingActivity drawing) throws Exception {
        return ToolsTest.<Integer>ask(drawing.getDrawingEngine(), Command::getColor);
    }

    @Test
    public void paletteColoursArePickedDraggedToTheColourOrRemovedAndAnEmptySlotTakesTheColour() throws Exception {
        DrawingActivity drawing = newDrawing();
        click(drawing, R.id.btn_color);
        ArgbPickerFragment picker = shown(drawing.getSupportFragmentManager(), ArgbPickerFragment.class);
        tap(slot(picker, 1));
        settle(5);
        // Tapping a slot sets the engine colour; slots 0 and 1 must give different colours.
        int second = colour(drawing);
        tap(slot(picker, 0));
        settle(5);
        int first = colour(drawing);
        assertFalse(first == second);

        View removeZone = picker.getView().findViewById(R.id.remove_palette);
        UserSteps.longPress(slot(picker, 1));
        // A long press starts the drag, which shows the remove zone.
        assertEquals(View.VISIBLE, removeZone.getVisibility());
        View newColour = null;
        // More than one preview may carry the new-colour id, so the last one that is shown is
        // used.
        for (PickedColorPreview panel : UserSteps.all(picker.getView(), PickedColorPreview.class)) {
            if (panel.getId() == R.id.new_color_panel && panel.isShown()) newColour = panel;
        }
        drop(newColour, second, 1);
        settle(20);
        assertEquals(second, colour(drawing));
        assertEquals(second, ((PickedColorPreview) newColour).getColor());
        // Dropping slot 1's colour on the preview sets both the engine colour and the preview, and
        // hides the remove zone again.
        assertEquals(View.INVISIBLE, removeZone.getVisibility());

        UserSteps.longPress(slot(picker, 0));
        // Dropping slot 0 on the remove zone deletes it, so slot 0 then holds the colour that was
        // second.
        drop(removeZone, first, 0);
        settle(5);
        tap(slot(picker, 0));
        settle(5);
        assertEquals(second, colour(drawing));

        // A second drawing sees the same first slot, so the palette outlives the drawing.
        DrawingActivity next = newDrawing();
        click(next, R.id.btn_color);
        tap(slot(shown(next.getSupportFragmentManager(), ArgbPickerFragment.class), 0));
        settle(5);
        assertEquals(second, colour(next));
    }

    private static android.support.v7.widget.RecyclerView palettes(DrawingActivity drawing) {
        return (android.support.v7.widget.RecyclerView) drawing.findViewById(R.id.palette_list_recycler_view);
    }

    private static String title(DrawingActivity drawing, int position) {
        return ((android.widget.TextView) row(drawing, R.id.palette_list_recycler_view, position).itemView
                .findViewById(R.id.palette_title)).getText().toString();
    }

    @Test
    public void paletteGroupsAreCreatedRenamedDuplicatedDeletedPickedAndKept() throws Exception {
        DrawingActivity drawing = newDrawing();
        click(drawing, R.id.btn_color);
        click(drawing, R.id.palette_list_button);
        // The count less one row; tapping row 0 adds a palette, which shows as the new row 1.
        int defaults = palettes(drawing).getAdapter().getItemCount() - 1;
        assertTrue(defaults > 0);
        tap(row(drawing, R.id.palette_list_recycler_view, 0).itemView);
        settle(5);
        assertEquals(defaults + 1, palettes(drawing).getAdapter().getItemCount() - 1);
        // Tapping a row's title opens the rename dialog, and the rename button applies the new
        // name.
        tap(row(drawing, R.id.palette_list_recycler_view, 1).itemView.findViewById(R.id.palette_title));
        settle(10);
        View rename = shown(drawing.getSupportFragmentManager(), RenameDialogFragment.class).getView();
        ((android.widget.EditText) rename.findViewById(R.id.name_box)).setText("Sea");
        tap(rename.findViewById(R.id.rename));
        settle(10);
        assertEquals("Sea", title(drawing, 1));
        // a row's copy and delete buttons show once the row is swiped aside
        UserSteps.swipeLeft(row(drawing, R.id.palette_list_recycler_view, 1).itemView);
        // The copy lands at row 2, right under the "Sea" palette, and is the one then deleted.
        tap(row(drawing, R.id.palette_list_recycler_view, 1).itemView.findViewById(R.id.button_copy_palette));
        settle(5);
        assertEquals(defaults + 2, palettes(drawing).getAdapter().getItemCount() - 1);
        UserSteps.swipeLeft(row(drawing, R.id.palette_list_recycler_view, 2).itemView);
        tap(row(drawing, R.id.palette_list_recycler_view, 2).itemView.findViewById(R.id.button_delete_palette));
        settle(5);
        assertEquals(defaults + 1, palettes(drawing).getAdapter().getItemCount() - 1);
        // a long press drags the first palette below the second
        String second = title(drawing, 2);
        View first = row(drawing, R.id.palette_list_recycler_view, 1).itemView;
        android.support.v7.widget.RecyclerView groups = palettes(drawing);
        // the list is made tall enough that the drag never nears its edge: its auto-scroll would
        // post itself on every frame of Robolectric's clock and never let the drag end
        int height = groups.getLayoutParams().height;
        float weight = ((android.widget.LinearLayout.LayoutParams) groups.getLayoutParams()).weight;
        ((android.widget.LinearLayout.LayoutParams) groups.getLayoutParams()).weight = 0;
        groups.getLayoutParams().height = 2400;
        groups.requestLayout();
        settle(5);
        first = row(drawing, R.id.palette_list_recycler_view, 1).itemView;
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // Held 700 ms, then twelve steps of an eighth of a row downward, a row and a half in all.
        moveFinger(groups, x, y, 700, 0, first.getHeight() / 8f);
        settle(20);
        // Size restored before the titles are read back.
        groups.getLayoutParams().height = height;
        ((android.widget.LinearLayout.LayoutParams) groups.getLayoutParams()).weight = weight;
        groups.requestLayout();
        settle(5);
        assertEquals(second, title(drawing, 1));
        assertEquals("Sea", title(drawing, 2));
        // the palettes are closed and opened again, and the group picked by a tap beside its
        // title, where none of its colours is
        click(drawing, R.id.close_palette_group_button);
        click(drawing, R.id.palette_list_button);
        // Row 2 is "Sea". Its colour layout is tapped near the top right corner, and the project
        // then holds the picked palette's id.
        View group = row(drawing, R.id.palette_list_recycler_view, 2).itemView.findViewById(R.id.palettes_layout);
        UserSteps.tapAt(group, group.getWidth() - 8, 8);
        settle(10);
        String picked = drawing.getConfiguration().getProject().getValue("paletteID");

        DrawingActivity next = newDrawing();
        click(next, R.id.btn_color);
        click(next, R.id.palette_list_button);
        // The new palette and its name, order and pick are all kept for a new drawing.
        assertEquals(defaults + 1, palettes(next).getAdapter().getItemCount() - 1);
        assertEquals("Sea", title(next, 2));
        assertEquals(picked, next.getConfiguration().getProject().getValue("paletteID"));
    }
}
