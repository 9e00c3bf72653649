package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.close;
import static com.telnevia.artboard.activity.UserSteps.draw;
import static com.telnevia.artboard.activity.UserSteps.follow;
import static com.telnevia.artboard.activity.UserSteps.row;
import static com.telnevia.artboard.activity.UserSteps.settle;
import static com.telnevia.artboard.activity.UserSteps.startGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The project gallery and the canvas size screens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    private static String name(ProjectsGalleryActivity gallery, int position) {
        return ((TextView) row(gallery, R.id.project_list, position).itemView.findViewById(R.id.project_label)).getText().toString();
    }

    @Test
    public void theFirstStartOpensANewDrawingThatComesBackOnTopAndTheButtonsOpenMore() throws Exception {
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        DrawingActivity drawing = follow(gallery, DrawingActivity.class);
        Size size = shadowOf(gallery).peekNextStartedActivity().getParcelableExtra("canvas_size");
        draw(drawing, 20);
        draw(drawing, 80);
        Intent answer = close(drawing, gallery);
        String id = answer.getStringExtra("projectID");
        assertEquals(id, DrawEngine.getProjects().get(0).getId());
        assertEquals(View.GONE, gallery.findViewById(R.id.empty_gallery_container).getVisibility());
        assertNotNull(row(gallery, R.id.project_list, 1));

        gallery.findViewById(R.id.fab_add_new_project).performClick();
        drawing = follow(gallery, DrawingActivity.class);
        assertEquals(size, shadowOf(gallery).peekNextStartedActivity().getParcelableExtra("canvas_size"));
        draw(drawing, 20);
        draw(drawing, 80);
        String second = close(drawing, gallery).getStringExtra("projectID");
        assertEquals(2, DrawEngine.getProjects().size());

        ProjectsGalleryActivity restarted = startGallery(new Intent());
        assertEquals(second, DrawEngine.getProjects().get(0).getId());
        row(restarted, R.id.project_list, 0).itemView.findViewById(R.id.btn_create_new_drawing).performClick();
        assertEquals(DrawingActivity.class.getName(), shadowOf(restarted).peekNextStartedActivity().getComponent().getClassName());
    }

    private static void returningUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("appOpenedFirstTime", false).commit();
    }

    private static String text(Activity activity, int position, int id) {
        return ((TextView) row(activity, R.id.canvas_size_grid, position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onAPhoneTheSizeScreenOffersTheSizesThatFitRotatesAndKeepsTheChoiceAndTheCustomSize() throws Exception {
        returningUser();
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label_container).performClick();
        SelectCanvasSizeActivity sizes = follow(gallery, SelectCanvasSizeActivity.class);
        assertEquals(sizes.getString(R.string.canvas_size_arbitrary, 1080, 1920), text(sizes, 0, R.id.primaryText));
        assertEquals(sizes.getString(R.string.select_canvas_size_facebook), text(sizes, 1, R.id.secondaryText));
        assertEquals(sizes.getString(R.string.select_canvas_size_full_hd), text(sizes, 2, R.id.secondaryText));

        row(sizes, R.id.canvas_size_grid, 1).itemView.performClick();
        row(sizes, R.id.canvas_size_grid, 1).itemView.findViewById(R.id.btn_rotate).performClick();
        settle(30);
        assertEquals(sizes.getString(R.string.canvas_size_arbitrary, 315, 851), text(sizes, 1, R.id.primaryText));
        sizes.findViewById(R.id.btn_done).performClick();
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), shadowOf(sizes).getResultCode(),
                shadowOf(sizes).getResultIntent());
        settle(5);
        assertEquals(gallery.getString(R.string.canvas_size_arbitrary, 315, 851),
                ((TextView) row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label)).getText().toString());
        gallery.findViewById(R.id.fab_add_new_project).performClick();
        assertEquals(new Size(315, 851), shadowOf(gallery).getNextStartedActivity().getParcelableExtra("canvas_size"));

        int custom = ((RecyclerView) sizes.findViewById(R.id.canvas_size_grid)).getAdapter().getItemCount() - 1;
        row(sizes, R.id.canvas_size_grid, custom).itemView.performClick();
        settle(5);
        View prompt = ((DialogFragment) sizes.getSupportFragmentManager().findFragmentByTag("choose_size")).getView();
        ((EditText) prompt.findViewById(R.id.custom_width)).setText("100");
        ((EditText) prompt.findViewById(R.id.custom_height)).setText("300");
        prompt.findViewById(R.id.btn_ok).performClick();
        assertEquals(sizes.getString(R.string.choose_custom_size_128, 128), ((TextView) prompt.findViewById(R.id.error_message)).getText().toString());
        ((EditText) prompt.findViewById(R.id.custom_width)).setText("500");
        ((EditText) prompt.findViewById(R.id.custom_height)).setText("700");
        prompt.findViewById(R.id.btn_ok).performClick();
        settle(5);
        row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label_container).performClick();
        SelectCanvasSizeActivity again = follow(gallery, SelectCanvasSizeActivity.class);
        assertEquals(again.getString(R.string.canvas_size_arbitrary, 500, 700), text(again, custom, R.id.primaryText));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onALargeScreenTheSizeIsChosenInADialog() throws Exception {
        returningUser();
        ProjectsGalleryActivity gallery = startGallery(new Intent());
        row(gallery, R.id.project_list, 0).itemView.findViewById(R.id.canvas_size_label_container).performClick();
        settle(5);
        DialogFragment dialog = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("chooseCanvasSize");
        View grid = dialog.getView().findViewById(R.id.canvas_size_grid);
        ((RecyclerView) grid).findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog.getView().findViewById(R.id.btn_done).performClick();
        assertEquals("template", PreferenceManager.getDefaultSharedPreferences(gallery).getString("selectedType", null));
    }
}
