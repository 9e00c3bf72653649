/*
 * Robolectric tests that drive the project gallery the way a user would, from a first start
 * through the canvas size screens, selection menus, restore prompts, shared photos and texture
 * downloads. Each test starts the gallery with UserSteps helpers, follows the activity it
 * launches, taps views and hands results back. Most tests call returningUser first and create
 * projects with saved before starting the gallery. DrawEngine's project list, files on disk and
 * the default shared preferences carry over between gallery starts within a test, so later starts
 * see what earlier screens saved.
 */
package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.tap;
import static com.telnevia.artboard.activity.UserSteps.close;
import static com.telnevia.artboard.activity.UserSteps.draw;
import static com.telnevia.artboard.activity.UserSteps.returningUser;
import static com.telnevia.artboard.activity.UserSteps.follow;
import static com.telnevia.artboard.activity.UserSteps.row;
import static com.telnevia.artboard.activity.UserSteps.settle;
import static com.telnevia.artboard.activity.UserSteps.startGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.Configuration;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.DrawingEngineFactory;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.ToolsTest;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.BitmapUtils;
import com.telnevia.artboard.application.DrawingApplication;
import com.renlenex.draw.util.Size;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import garteto.library.BrushManager;

/** The project gallery and the canvas size screens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Row 0 of project_list is the new-drawing card, so projects start at position 1, newest
     * first.
     */
    private static String name(ProjectsGalleryActivity gallery, int position) {
        return ((TextView) row(gallery, R.id.project_list, position).itemView.findViewById(R.id.project_label)).getText().toString();
    }

    @Test
    public void theFirstStartOpensANewDrawingThatComesBackOnTopAndTheButtonsOpenMore() throws Exception {
        // With an empty intent and no returningUser call, the gallery opens a drawing at once
        // instead of showing a list.
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        DrawingActivity drawing = follow(gallery, DrawingActivity.class);
        // Kept so the next new drawing can be checked to reuse the same canvas size.
        Size size = drawing.getIntent().getParcelableExtra("canvas_size");
        draw(drawing, 20);
        draw(drawing, 80);
        // close returns the drawing's result intent, and its projectID must match the first entry
        // of DrawEngine's project list, which puts the newest project first.
        Intent answer = close(drawing, gallery);
        String id = answer.getStringExtra("projectID");
        assertEquals(id, DrawEngine.getProjects().get(0).getId());
        assertEquals(View.GONE, gallery.findViewById(R.id.empty_gallery_container).getVisibility());
        assertNotNull(row(gallery, R.id.project_list, 1));

        // With a project saved, the empty-gallery view is hidden and the new-drawing button opens
        // another drawing.
        tap(UserSteps.newDrawingButton(gallery));
        drawing = follow(gallery, DrawingActivity.class);
        assertEquals(size, drawing.getIntent().getParcelableExtra("canvas_size"));
        draw(drawing, 20);
        draw(drawing, 80);
        String second = close(drawing, gallery).getStringExtra("projectID");
        assertEquals(2, DrawEngine.getProjects().size());

        // A fresh start must list the second project first, and row 0 holds the create button that
        // starts another DrawingActivity.
        ProjectsGalleryActivity restarted = startGallery(new Intent());
        assertEquals(second, DrawEngine.getProjects().get(0).getId());
        tap(row(restarted, R.id.project_list, 0).itemView.findViewById(R.id.btn_create_new_drawing));
        assertEquals(DrawingActivity.class.getName(), shadowOf(restarted).peekNextStartedActivity().getComponent().getClassName());
    }

    /** The gallery comes back to the front with the answer of the screen that it opened. */
    private static void comeBack(org.robolectric.android.controller.ActivityController<ProjectsGalleryActivity> gallery, Activity opened) throws Exception {
        // Order mirrors Android: the result is delivered while the gallery is restarted but before
        // resume, then settle lets posted work finish.
        gallery.restart();
        shadowOf(gallery.get()).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        gallery.resume();
        settle(10);
    }

    @Test
    public void aNewDrawingClosedWithoutAStrokeIsKeptAndShowsOnceAfterTheSizeScreen() throws Exception {
        // Checks that closing an untouched new drawing still returns RESULT_OK with a project id,
        // and that the gallery then lists that project once.
        returningUser();
        saved("a");
        org.robolectric.android.controller.ActivityController<ProjectsGalleryActivity> controller = UserSteps.galleryController(new Intent());
        ProjectsGalleryActivity gallery = controller.get();
        tap(row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label_container));
        // The gallery is paused and stopped as it would be behind the size screen, which
        // comeBack's restart expects.
        controller.pause().stop();
        SelectCanvasSizeActivity sizes = follow(gallery, SelectCanvasSizeActivity.class);
        tap(row(sizes, R.id.canvas_size_grid, 1).itemView);
        tap(sizes.findViewById(R.id.btn_done));
        comeBack(controller, sizes);

        tap(UserSteps.newDrawingButton(gallery));
        controller.pause().stop();
        DrawingActivity drawing = follow(gallery, DrawingActivity.class);
        tap(drawing.findViewById(R.id.btn_close));
        // Polls up to 200 single settle rounds, since finishing after the close tap need not
        // happen within one round.
        for (int i = 0; i < 200 && !drawing.isFinishing(); i++) settle(1);
        assertEquals(Activity.RESULT_OK, shadowOf(drawing).getResultCode());
        String id = shadowOf(drawing).getResultIntent().getStringExtra("projectID");
        comeBack(controller, drawing);
        assertEquals(id, DrawEngine.getProjects().get(0).getId());
        // the new-drawing card and each project once
        assertEquals(1 + DrawEngine.getProjects().size(), ((RecyclerView) gallery.findViewById(R.id.project_list)).getAdapter().getItemCount());
    }

    /**
     * Reads the TextView with the given id from a row of a size screen's canvas_size_grid.
     */
    private static String text(Activity activity, int position, int id) {
        return ((TextView) row(activity, R.id.canvas_size_grid, position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onAPhoneTheSizeScreenOffersTheSizesThatFitRotatesAndKeepsTheChoiceAndTheCustomSize() throws Exception {
        returningUser();
        saved("a");
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        tap(row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label_container));
        SelectCanvasSizeActivity sizes = follow(gallery, SelectCanvasSizeActivity.class);
        assertEquals(sizes.getString(R.string.canvas_size_arbitrary, 1080, 1920), text(sizes, 0, R.id.primaryText));
        assertEquals(sizes.getString(R.string.select_canvas_size_facebook), text(sizes, 1, R.id.secondaryText));
        assertEquals(sizes.getString(R.string.select_canvas_size_full_hd), text(sizes, 2, R.id.secondaryText));

        tap(row(sizes, R.id.canvas_size_grid, 1).itemView);
        // Row 1 is chosen, then rotated; its rotated size must read 315 by 851.
        tap(row(sizes, R.id.canvas_size_grid, 1).itemView.findViewById(R.id.btn_rotate));
        settle(30);
        assertEquals(sizes.getString(R.string.canvas_size_arbitrary, 315, 851), text(sizes, 1, R.id.primaryText));
        tap(sizes.findViewById(R.id.btn_done));
        // The result is passed to the gallery by hand and must show as the label of the size card
        // and as the canvas_size extra of the next drawing.
        shadowOf(gallery).receiveResult(sizes.getIntent(), shadowOf(sizes).getResultCode(),
                shadowOf(sizes).getResultIntent());
        settle(5);
        assertEquals(gallery.getString(R.string.canvas_size_arbitrary, 315, 851),
                ((TextView) row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label)).getText().toString());
        tap(UserSteps.newDrawingButton(gallery));
        assertEquals(new Size(315, 851), shadowOf(gallery).getNextStartedActivity().getParcelableExtra("canvas_size"));

        // The custom size entry is the last item of the grid.
        int custom = ((RecyclerView) sizes.findViewById(R.id.canvas_size_grid)).getAdapter().getItemCount() - 1;
        tap(row(sizes, R.id.canvas_size_grid, custom).itemView);
        settle(5);
        View prompt = ((DialogFragment) sizes.getSupportFragmentManager().findFragmentByTag("choose_size")).getView();
        ((EditText) prompt.findViewById(R.id.custom_width)).setText("100");
        ((EditText) prompt.findViewById(R.id.custom_height)).setText("300");
        // 100 by 300 is refused and the error message carries the 128 limit; 500 by 700 is then
        // accepted.
        tap(prompt.findViewById(R.id.btn_ok));
        assertEquals(sizes.getString(R.string.choose_custom_size_128, 128), ((TextView) prompt.findViewById(R.id.error_message)).getText().toString());
        ((EditText) prompt.findViewById(R.id.custom_width)).setText("500");
        ((EditText) prompt.findViewById(R.id.custom_height)).setText("700");
        tap(prompt.findViewById(R.id.btn_ok));
        settle(5);
        // Reopening the size screen must show the accepted custom size in the custom row, so the
        // choice persists.
        tap(row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label_container));
        SelectCanvasSizeActivity again = follow(gallery, SelectCanvasSizeActivity.class);
        assertEquals(again.getString(R.string.canvas_size_arbitrary, 500, 700), text(again, custom, R.id.primaryText));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onALargeScreenTheSizeIsChosenInADialog() throws Exception {
        returningUser();
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        tap(row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label_container));
        settle(5);
        DialogFragment dialog = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("chooseCanvasSize");
        View grid = dialog.getView().findViewById(R.id.canvas_size_grid);
        tap(((RecyclerView) grid).findViewHolderForAdapterPosition(1).itemView);
        tap(dialog.getView().findViewById(R.id.btn_done));
        assertEquals("template", PreferenceManager.getDefaultSharedPreferences(gallery).getString("selectedType", null));
    }

    /** A project drawn and saved by the engine, as the drawing screen leaves one. */
    private static Project saved(String name) throws Exception {
        // Builds a 120 by 80 canvas on a 200 by 200 DrawingView, draws one drag with the basic
        // brush and requires saveState to report success before naming the project.
        Application app = RuntimeEnvironment.getApplication();
        DrawEngine.init(app);
        DrawingView view = new DrawingView(app, null);
        view.layout(0, 0, 200, 200);
        Configuration configuration = new Configuration.Builder(new Size(120, 80)).build();
        DrawingEngine engine = DrawingEngineFactory.create(configuration, view, null, null);
        engine.applyCommand(Command.setBrush(new BrushManager(app, null).getGroupActiveBrush("drawer_basic")));
        ToolsTest.drag(view, 20, 30, 80, 150, 6);
        assertTrue(ToolsTest.<Boolean>ask(engine, Command::saveState));
        configuration.getProject().setName(name);
        // Spaces successive saved projects in time; the test after it expects a, b, c to list
        // newest first with c at row 1.
        Thread.sleep(20);
        return configuration.getProject();
    }

    private static void longPress(ProjectsGalleryActivity gallery, int position) throws Exception {
        // Long-presses the thumbnail of the project row at the given position.
        UserSteps.longPress(row(gallery, R.id.project_list, position).itemView.findViewById(R.id.thumbnail_container));
    }

    /** The toolbar's item, tapped where it shows: as an action, or in the overflow menu. */
    private static boolean menu(ProjectsGalleryActivity gallery, int item) throws Exception {
        // Settles first so the toolbar menu reflects the current selection; a hidden item is not
        // tapped and false is returned.
        settle(5);
        Toolbar toolbar = (Toolbar) gallery.findViewById(R.id.toolbar);
        MenuItem menuItem = toolbar.getMenu().findItem(item);
        boolean visible = menuItem.isVisible();
        if (visible) {
            View action = null;
            for (ActionMenuItemView view : UserSteps.all(toolbar, ActionMenuItemView.class)) {
                if (view.getItemData().getItemId() == item) action = view;
            }
            // When the item has no action view it sits in the overflow: the last child of the
            // ActionMenuView opens it, and the item is found in the popup's ListView.
            if (action == null) {
                ActionMenuView actions = UserSteps.first(toolbar, ActionMenuView.class);
                tap(actions.getChildAt(actions.getChildCount() - 1));
                ListView list = UserSteps.first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView(), ListView.class);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (((MenuItem) list.getItemAtPosition(i)).getItemId() == item) action = list.getChildAt(i);
                }
            }
            tap(action);
        }
        settle(10);
        return visible;
    }

    @Test
    public void longPressesSelectAndTheMenuCopiesRenamesDeletesWithUndoAndOpensTheSettings() throws Exception {
        returningUser();
        saved("a");
        saved("b");
        Project c = saved("c");
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        Toolbar toolbar = (Toolbar) gallery.findViewById(R.id.toolbar);
        assertEquals("c", name(gallery, 1));
        longPress(gallery, 1);
        longPress(gallery, 3);
        // After the two long presses the title reports three selected, rename is hidden, copy is
        // offered, and copying brings the total to 6.
        assertEquals(gallery.getString(R.string.selected_image_number, 3), toolbar.getTitle().toString());
        assertFalse(menu(gallery, R.id.menu_item_rename));
        assertTrue(menu(gallery, R.id.menu_item_copy));
        assertEquals(6, DrawEngine.getProjects().size());
        assertEquals("c", name(gallery, 3));

        longPress(gallery, 1);
        // With one project selected rename is available; the name typed in the renameDialog
        // fragment replaces the row's label.
        assertTrue(menu(gallery, R.id.menu_item_rename));
        View dialog = ((DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("renameDialog")).getView();
        ((EditText) dialog.findViewById(R.id.name_box)).setText("Sea");
        tap(dialog.findViewById(R.id.rename));
        settle(5);
        assertEquals("Sea", name(gallery, 1));
        // the name survives a restart (the three copies may share their time, so any of them comes first)
        ProjectsGalleryActivity restarted = startGallery(new Intent());
        boolean kept = false;
        for (int i = 1; i <= 3; i++) kept |= "Sea".equals(name(restarted, i));
        assertTrue(kept);

        longPress(gallery, 4);
        // Confirming delete leaves 5 projects (item count minus the new-drawing card); the
        // snackbar action brings "c" back at row 4.
        assertTrue(menu(gallery, R.id.menu_item_delete));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settle(5);
        assertEquals(5, ((RecyclerView) gallery.findViewById(R.id.project_list)).getAdapter().getItemCount() - 1);
        tap(gallery.findViewById(android.support.design.R.id.snackbar_action));
        settle(5);
        assertEquals("c", name(gallery, 4));
        // The second delete is confirmed without undo and the gallery is left through the
        // new-drawing button; c's directory must then be gone from disk.
        longPress(gallery, 4);
        menu(gallery, R.id.menu_item_delete);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settle(5);
        tap(UserSteps.newDrawingButton(gallery));
        settle(5);
        assertFalse(c.getDirectory().exists());

        // The settings item starts SettingsActivity.
        menu(gallery, R.id.menu_item_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOpensTheProjectAndAfterTheAppClosedWhileDrawingItIsOfferedBack() throws Exception {
        returningUser();
        Project project = saved("a");
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        tap(row(gallery, R.id.project_list, 1).itemView.findViewById(R.id.thumbnail_container));
        DrawingActivity drawing = follow(gallery, DrawingActivity.class);
        assertEquals(project, drawing.getConfiguration().getProject());

        // The drawing is never closed, so the next gallery start shows a dialog whose positive
        // button reopens the same project with restored_project set.
        ProjectsGalleryActivity restarted = startGallery(new Intent());
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settle(5);
        drawing = follow(restarted, DrawingActivity.class);
        assertEquals(project, drawing.getConfiguration().getProject());
        assertTrue(drawing.getIntent().getBooleanExtra("restored_project", false));
        draw(drawing, 40);
        // Drawing and closing returns the same project id, and the project keeps its name "a".
        assertEquals(project.getId(), close(drawing, restarted).getStringExtra("projectID"));
        assertEquals("a", name(restarted, 1));
    }

    @Test
    public void aPhotoFromAnotherAppOpensANewDrawingOfItsSizeWithThePhoto() throws Exception {
        returningUser();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap red = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        BitmapUtils.saveCompressedBitmap(photo, red, Bitmap.CompressFormat.PNG);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("color://editor"));
        intent.putExtra("photo_width", 90).putExtra("photo_height", 60).putExtra("current_path", photo.getPath());
        ProjectsGalleryActivity gallery = startGallery(intent);
        // The gallery finishes itself and opens a drawing 90 pixels wide whose first layer is red
        // at its centre (45, 30).
        assertTrue(gallery.isFinishing());
        DrawingActivity drawing = follow(gallery, DrawingActivity.class);
        assertEquals(90, ToolsTest.<Bitmap>ask(drawing.getDrawingEngine(), Command::getResultImage).getWidth());
        File[] layers = drawing.getConfiguration().getProject().getLayersDir().listFiles();
        assertEquals(Color.RED, BitmapUtils.readBitmap(layers[0]).getPixel(45, 30));
    }

    @Test
    public void online_theSettingsTexturesAreDownloadedForTheBackgroundPanel_offline_theOneTimePrompt() throws Exception {
        returningUser();
        DrawingApplication app = (DrawingApplication) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 500 && app.getSettings() == null; i++) settle(1);
        startGallery(new Intent());
        File canvas = new File(DrawEngine.getBackgroundTilesDir(), "canvas");
        // Waits up to 500 rounds more for the canvas and rice_paper tiles, then checks the canvas
        // tile is 64 pixels wide.
        for (int i = 0; i < 500 && !(canvas.isFile() && new File(DrawEngine.getBackgroundTilesDir(), "rice_paper").isFile()); i++) settle(1);
        assertEquals(64, BitmapUtils.readBitmap(canvas).getWidth());

        // The download counter is reset to 0 and the active network removed, so the next start
        // shows the no-internet dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("backgroundTexturesDownload", 0).commit();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        startGallery(new Intent());
        assertEquals(app.getString(R.string.no_internet_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // A third start shows no dialog, so the prompt appears only once.
        startGallery(new Intent());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
