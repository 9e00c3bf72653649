/*
 * Lets the user pick a canvas size from a three-column grid, or enter a custom size through a
 * dialog, and returns the choice to the caller as an activity result. The size chosen earlier
 * arrives in the "selectedSize" extra and is preselected in the adapter. Done returns the
 * adapter's selected size and type as "selectedSize" and "selectedType", while Back logs a
 * gallery-open event and cancels. The adapter asks for the custom-size dialog, and the width and
 * height entered there go back to the adapter as its custom size.
 */
package com.telnevia.artboard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.EventLogger;
import com.renlenex.draw.util.Size;

import garteto.background.CanvasSizeAdapter;
import garteto.canvas2.CustomCanvasSizeDialog;
import garteto.drawable.CanvasBackgroundDrawable;
import garteto.drawui.AppUtils;

public class SelectCanvasSizeActivity extends AppCompatActivity implements CanvasSizeAdapter.CanvasSizeListener, CustomCanvasSizeDialog.CustomSizeListener {

    private CanvasSizeAdapter canvasAdapter;
    private CustomCanvasSizeDialog sizeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_canvas_size);
        AppUtils.lockOrientationForDevice(this);
        getWindow().setBackgroundDrawable(new CanvasBackgroundDrawable(this, R.drawable.zigzag_size));
        Size selectedSize = getIntent().getParcelableExtra("selectedSize");
        canvasAdapter = new CanvasSizeAdapter(this);
        canvasAdapter.setListener(this);
        canvasAdapter.selectSize(selectedSize);
        // Each cell takes a third of the screen width so the row fills the three grid columns; on
        // a 1080-pixel-wide screen that is 360 pixels per cell.
        canvasAdapter.setItemWidth(getResources().getDisplayMetrics().widthPixels / 3f);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // With change animations off, a reselected cell is redrawn in place rather than
        // cross-faded.
        animator.setSupportsChangeAnimations(false);
        final RecyclerView grid = (RecyclerView) findViewById(R.id.canvas_size_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(canvasAdapter);
        grid.setItemAnimator(animator);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(SelectCanvasSizeActivity.this, new AnalyticEventGenerator.ProjectGalleryOpenEvent("canvas_size_chooser"));
                finishWithResult(null, null);
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(canvasAdapter.getSelectedSize(), canvasAdapter.getSelectedType());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is looked up by tag first because after recreation the fragment manager
        // restores a dialog that was showing; reusing it keeps a single instance and makes this
        // activity its listener again.
        sizeDialog = (CustomCanvasSizeDialog) getSupportFragmentManager().findFragmentByTag("choose_size");
        if (sizeDialog == null) {
            sizeDialog = new CustomCanvasSizeDialog();
        }
        sizeDialog.setListener(this);
        sizeDialog.setDefaultSize(canvasAdapter.getCustomSize());
    }

    @Override
    public void onSizeSelected(Size size) {
        invalidateOptionsMenu();
    }

    @Override
    public void onCustomSizeRequested() {
        showSizeDialog();
    }

    private void finishWithResult(Size result, String type) {
        // A null size, as sent by Back, cancels; Done also ends in a cancel if the adapter has no
        // selection.
        if (result != null) {
            Intent intent = new Intent();
            intent.putExtra("selectedSize", result);
            intent.putExtra("selectedType", type);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void showSizeDialog() {
        // Prevents adding the same fragment to the manager a second time while it is already
        // showing.
        if (!sizeDialog.isAdded()) {
            sizeDialog.setDefaultSize(canvasAdapter.getCustomSize());
            sizeDialog.show(getSupportFragmentManager(), "choose_size");
        }
    }

    @Override
    public void onCancel() {
        sizeDialog.dismiss();
    }

    @Override
    public void onSizeEntered(int width, int height) {
        Size size = new Size(width, height);
        // The size goes to the adapter, and the dialog reads its default from the adapter the next
        // time it opens.
        if (canvasAdapter != null)
            canvasAdapter.setCustomSize(size);
        sizeDialog.dismiss();
    }
}
