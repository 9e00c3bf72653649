/*
 * Shows the expanded options of the active brush and keeps them in step with it, in both
 * directions. It builds seek-bar rows for three lists of float properties and a two-column grid of
 * switches for the boolean properties. Edits from the rows and switches are written into the
 * properties and reported to the parent DrawingMainFragment and to the usage tracker. Between
 * onStart and onStop the fragment listens to the active brush and the brush manager, so commits,
 * toggles, texture swaps and group changes made elsewhere flow back into the views. The grain and
 * taper sections are expandable panels whose open state is stored in default SharedPreferences,
 * keyed by the brush image name. Lifecycle order matters: onCreate creates the maps,
 * onActivityCreated caches the activity and onViewCreated finds the views, all before onStart
 * reads the brush and calls refreshBrushInfo, which needs all three.
 */
package garteto.brushpanel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.telnevia.artboard.view.BrushPreviewView;
import garteto.brush.Brush2;
import garteto.brush.SoftBrush;
import garteto.drawable.BlendThumbDrawable;
import garteto.drawable.CheckerboardTrackDrawable;
import garteto.drawable.PointedTrackDrawable;
import garteto.drawui.BrushResources;
import garteto.drawui.ExpandListener;
import garteto.drawui.ProgressCurves;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.library.BrushManager;
import garteto.library.ToolUsage;
import garteto.property.BooleanProperty;
import garteto.property.FloatRangeProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both listener interfaces, so the same instance is added to the brush and to the
 * manager in onStart and removed from each in onStop.
 */
public class BrushOptionsFragment2 extends BaseToolFragment implements Brush2.BrushListener, BrushManager.BrushListener {
    private NestedScrollView scroller;
    private LinearLayout taperParamsContainer;
    private LinearLayout grainParamsContainer;
    private GridLayout optionsContainer;
    private ImageView brushThumbnail;
    private TextView sizeLabel;
    private LinearLayout parametersContainer;
    private View grainToggle;
    private View addGrainTexture;
    private View resetButton;
    private View taperToggle;
    private ExpandableLinearLayout grainPanel;
    private ExpandableLinearLayout taperPanel;
    private View taperPreview;
    private View grainPreview;
    private ImageView grainPreviewImage;
    private ImageView shapeTexturePreview;

    /**
     * Set to true when either panel starts its expand animation and back to false when it ends.
     * The toggle clicks are ignored while it is true, so a second tap cannot start another
     * animation part way through.
     */
    private boolean animating;
    /**
     * Restored from the saved instance state in onCreate, but overwritten from preferences
     * whenever the matching section is refreshed and visible.
     */
    private boolean taperPanelExpanded;
    private boolean grainPanelExpanded;

    /**
     * True only for the duration of the reset click handler. While it is set, switch listeners
     * skip their per-property report to the parent, and the reset is reported once as "reset"
     * instead.
     */
    private boolean resetting;
    private BrushManager brushManager;
    /**
     * Non-null only between onStart and onStop. The click handlers check it because the views
     * outlive that window.
     */
    private Brush2 brush;

    private Activity activity;
    /**
     * Keyed by property name and refilled on every rebuildOptionViews. If two lists share a name,
     * the later row's seek bar replaces the earlier one in the map, and only that one is synced by
     * onFloatParamCommitted.
     */
    private Map<String, SeekBar> seekBars;
    private Map<String, SwitchCompat> switches;
    /**
     * A single canvas is reused for every circle-thumbnail bitmap instead of creating a new one
     * per redraw.
     */
    private Canvas previewCanvas = new Canvas();
    private BrushPreviewView previewView;
    private SharedPreferences prefs;
    private ToolUsage tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        seekBars = new HashMap<>();
        switches = new HashMap<>();
        // Restores the panel flags only on recreation. A fresh start leaves both at false.
        if (savedInstanceState != null) {
            grainPanelExpanded = savedInstanceState.getBoolean("grainPanelExpanded", false);
            taperPanelExpanded = savedInstanceState.getBoolean("taperPanelExpanded", false);
        }
        animating = false;
    }

    @Override
    public boolean consumesBack() {
        // Always consumes Back. Instead of popping, it asks the parent to show the collapsed
        // panel, and passes false as that call's last argument because b is true.
        updateHostPanel(true);
        return true;
    }

    private void requestHostPanel(String s) {
        // The parent fragment must be a DrawingMainFragment, otherwise this cast throws
        // ClassCastException.
        DrawingMainFragment frag = (DrawingMainFragment) getParentFragment();
        frag.showGrainPicker(s);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("grainPanelExpanded", grainPanelExpanded);
        outState.putBoolean("taperPanelExpanded", taperPanelExpanded);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity must be a DrawingActivity. Both stores are re-read on every start because
        // onStop cleared them.
        tracker = ((DrawingActivity) activity).getPresetStore();
        brushManager = ((DrawingActivity) activity).getProjectStorage();
        if (brushManager != null) {
            brushManager.addListener(this);
            brush = brushManager.getActiveBrush();
            // The brush listener is added to the brush that is active now. onGroupChanged moves it
            // when the active brush changes.
            brush.addListener(this);
            if (brushManager.getFile() != null) {
                // Reset is enabled only when the manager has a file and that file exists. With no
                // file, the button keeps whatever state it had.
                resetButton.setEnabled(brushManager.getFile().exists());
            }
            refreshBrushInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both fields are cleared after their listeners are removed, so clicks and callbacks that
        // arrive after stop find null and do nothing.
        if (brush != null) {
            brush.removeListener(this);
            brush = null;
        }
        if (brushManager != null) {
            brushManager.removeListener(this);
            brushManager = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expanded_brush_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back button
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while stopped, when brushManager is null.
                if (brushManager != null) {
                    ((DrawingMainFragment) getParentFragment()).showBrushSettingsPanel(true, "full_settings");
                }
            }
        });

        View collapseBtn = view.findViewById(R.id.btn_collapse);
        if (collapseBtn != null) {
            collapseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateHostPanel(false);
                }
            });
        }

        previewView = (BrushPreviewView) view.findViewById(R.id.brush_preview);
        // Runs once the preview view is ready. brushManager is checked at run time because that
        // can be before onStart or after onStop.
        previewView.runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (brushManager != null) {
                    previewView.setBrush(brushManager.getActiveBrush(), Color.BLACK, false);
                }
            }
        });
        scroller = (NestedScrollView) view.findViewById(R.id.options_scroller);
        brushThumbnail = (ImageView) view.findViewById(R.id.brush_shape_thumbnail);
        // MULTIPLY with opaque dark grey darkens the thumbnail pixels toward that grey.
        brushThumbnail.setColorFilter(0xFF4D4D4F, PorterDuff.Mode.MULTIPLY);

        sizeLabel = (TextView) view.findViewById(R.id.brush_size_label);
        resetButton = view.findViewById(R.id.btn_reset_options);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brushManager != null && brush != null) {
                    // The flag is raised before resetBrush so that any switch listener firing
                    // during the reset skips its own report. It is lowered only after the single
                    // "reset" report and tracker flag.
                    resetting = true;
                    brushManager.resetBrush(brush);
                    resetBrushOptions();
                    ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged("reset");
                    tracker.setFlag("reset", true);
                    resetting = false;
                    // Stays disabled until onBrushUpdated reports a change that is not a reset.
                    resetButton.setEnabled(false);
                }
            }
        });

        View border = view.findViewById(R.id.layout_brush_options);
        if (border != null) {
            // Only a downward swipe collapses the panel. The upward swipe is deliberately a no-op.
            border.setOnTouchListener(new SwipeDismissTouchListener(getContext()) {
                @Override
                public void onSwipeUp() {
                }

                @Override
                public void onSwipeDown() {
                    updateHostPanel(false);
                }
            });
        }

        taperParamsContainer = (LinearLayout) view.findViewById(R.id.taper_params_container);
        grainParamsContainer = (LinearLayout) view.findViewById(R.id.grain_params_container);

        parametersContainer = (LinearLayout) view.findViewById(R.id.parameters_container);
        optionsContainer = (GridLayout) view.findViewById(R.id.options_container);
        grainToggle = view.findViewById(R.id.show_grain_settings);
        grainToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps while a panel animation is running.
                if (!animating) {
                    toggleGrainPanel();
                }
            }
        });
        taperToggle = view.findViewById(R.id.show_brush_start_end_settings);
        taperToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!animating) {
                    toggleTaperPanel();
                }
            }
        });
        taperPreview = view.findViewById(R.id.taper_preview);
        addGrainTexture = view.findViewById(R.id.add_grain_texture);
        grainPanel = (ExpandableLinearLayout) view.findViewById(R.id.grain_settings_collapsed_container);
        taperPanel = (ExpandableLinearLayout) view.findViewById(R.id.brush_taper_collapsed_container);
        grainPreview = view.findViewById(R.id.grain_preview);
        grainPreviewImage = (ImageView) view.findViewById(R.id.grain_preview_image);
        shapeTexturePreview = (ImageView) view.findViewById(R.id.shape_texture_preview);
        grainPreviewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brush != null) {
                    requestHostPanel(brush.getTextureName());
                }
            }
        });
        addGrainTexture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brush != null) {
                    requestHostPanel(brush.getTextureName());
                }
            }
        });
    }

    private void updateHostPanel(boolean b) {
        // Uses the seek bars of the first two rows, which come from the first two float
        // properties. Each is passed as null when its row does not exist, for example before any
        // rebuild has run.
        View sizeRow = parametersContainer.getChildAt(0);
        View alphaRow = parametersContainer.getChildAt(1);
        DrawingMainFragment frag = (DrawingMainFragment) getParentFragment();
        frag.showBrushCollapsedPanel(null, sizeRow == null ? null : sizeRow
                        .findViewById(R.id.seekBar), alphaRow == null ? null
                        : alphaRow.findViewById(R.id.seekBar), "full_settings",
                !b);
    }

    private void refreshBrushInfo() {
        // create or set brush thumbnail
        if (brush.author.equals("marker") || brush.author.equals("blur")) {
            brushThumbnail.setImageBitmap(SoftBrush.createCircleBitmap(brush, previewCanvas, true));
        } else {
            brushThumbnail.setImageResource(BrushResources.getTextureResId(brush.getImageName()));
        }

        FloatRangeProperty size = brush.findFloatParam("size");
        // Shows the size rounded and truncated to int, e.g. 12.0 is shown as 12 pixels.
        sizeLabel.setText(getString(R.string.brush_pixels, (int) size.getRoundedValue()));
        rebuildOptionViews();
        // The name is unique per brush, so a shared element transition can match this thumbnail.
        ViewCompat.setTransitionName(brushThumbnail, "brush_shape_thumbnail_" + brush.name);
    }

    public void rebuildOptionViews() {
        // Clears both maps and all four containers first, so rows and map entries from a previous
        // brush never survive a rebuild.
        seekBars.clear();
        switches.clear();
        parametersContainer.removeAllViews();
        grainParamsContainer.removeAllViews();
        taperParamsContainer.removeAllViews();
        int index;
        optionsContainer.removeAllViews();
        int firstItemMargin = getResources().getDimensionPixelOffset(R.dimen
                .expanded_brush_options_list_top_margin_first_row);
        int itemMargin = getResources().getDimensionPixelOffset(R.dimen
                .expanded_brush_options_list_top_margin);

        final List<FloatRangeProperty> paramsOne = brush.getFloatParams();
        final List<FloatRangeProperty> paramsTwo = brush.getExtraFloatParams();
        // Reads element 0 without a size check, so the brush must have at least one float
        // property. Only the first row gets the larger first-row top margin.
        parametersContainer.addView(createSeekBarRow(paramsOne.get(0), parametersContainer,
                firstItemMargin));
        for (index = 1; index < paramsOne.size(); index++) {
            parametersContainer.addView(createSeekBarRow(paramsOne.get(index), parametersContainer, itemMargin));
        }
        // The grain list may be empty. In that case no rows are added and refreshGrainSection
        // hides the grain preview.
        if (paramsTwo.size() > 0) {
            grainParamsContainer.addView(createSeekBarRow(paramsTwo.get(0), grainParamsContainer, firstItemMargin));
            for (index = 1; index < paramsTwo.size(); index++) {
                grainParamsContainer.addView(createSeekBarRow(paramsTwo.get(index), grainParamsContainer,
                        itemMargin));
            }
        }
        final List<FloatRangeProperty> paramsThree = brush.getExtraFloatParams2();
        // Every taper row, including the first, gets the normal margin.
        for (index = 0; index < paramsThree.size(); index++) {
            taperParamsContainer.addView(createSeekBarRow(paramsThree.get(index), taperParamsContainer, itemMargin));
        }

        final List<BooleanProperty> boolParams = brush.getBoolParams();
        final int l = boolParams.size();
        optionsContainer.setColumnCount(2);
        // Two columns, with the row count rounded up. For example, 5 switches give 5/2 + 5%2 = 2 +
        // 1 = 3 rows.
        optionsContainer.setRowCount(l / 2 + l % 2);
        for (final BooleanProperty prop : boolParams) {
            optionsContainer.addView(createSwitchRow(prop, optionsContainer));
        }

        final View decorView = getView();
        if (decorView != null) {
            // Defers the section refresh to the next layout pass. The listener removes itself
            // first so it runs once per rebuild. With no fragment view yet, neither section is
            // refreshed.
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    refreshGrainSection();
                    refreshTaperSection();
                }
            });
        }
    }

    private View createSeekBarRow(final FloatRangeProperty property, ViewGroup parent, int topMargin) {

        // Inflated with the parent but not attached, so its layout params are the parent's margin
        // type. The top margin is then set before the caller adds the row.
        final View row = LayoutInflater.from(activity).inflate(R.layout.item_brush_options_seekbar, parent, false);
        ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).topMargin = topMargin;
        // Each row gets its own thumb drawable, because its blend fraction follows only that row's
        // progress.
        final BlendThumbDrawable thumbDrawable = new BlendThumbDrawable(parent.getContext());

        SeekBar seekBar = ((SeekBar) row.findViewById(R.id.seekBar));
        seekBar.setThumb(thumbDrawable);
        ViewCompat.setTransitionName(seekBar, "seekBar_" + property.name);

        // Only "size" and "opacity" get special track drawables. Other properties keep the
        // layout's default track.
        if (property.name.equals("size")) {
            seekBar.setProgressDrawable(new PointedTrackDrawable(activity));
        } else if (property.name.equals("opacity")) {
            seekBar.setProgressDrawable(new CheckerboardTrackDrawable(activity));
        }

        ImageButton subtract = ((ImageButton) row.findViewById(R.id.btn_decrement));
        ImageButton add = ((ImageButton) row.findViewById(R.id.btn_increment));
        // The same tint selector is applied to both step buttons, with MULTIPLY, so each button's
        // drawable follows its state.
        DrawableCompat.setTintMode(subtract.getDrawable(), PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTintList(subtract.getDrawable(),
                ContextCompat.getColorStateList(activity, R.color.imagebutton_drawable_tint_selector));
        DrawableCompat.setTintMode(add.getDrawable(), PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTintList(add.getDrawable(),
                ContextCompat.getColorStateList(activity, R.color.imagebutton_drawable_tint_selector));

        subtract.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps from the rounded value, not the raw one. A rounded value of 12 is set to
                // 11, then committed and reported just like the end of a drag.
                property.setValue(property.getRoundedValue() - 1);
                property.commit();
                DrawingMainFragment frag = (DrawingMainFragment) getParentFragment();
                frag.sendFullSettingsChanged(property.name);
                tracker.setCount(property.name, (int) property.getRoundedValue());
            }
        });
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the decrement: a rounded value of 12 becomes 13.
                property.setValue(property.getRoundedValue() + 1);
                property.commit();
                DrawingMainFragment frag = (DrawingMainFragment) getParentFragment();
                frag.sendFullSettingsChanged(property.name);
                tracker.setCount(property.name, (int) property.getRoundedValue());
            }
        });

        final TextView label = ((TextView) row.findViewById(R.id.label));
        label.setText(BrushResources.getBrushSettingLabel(activity, property));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Commits only when the drag ends, so the parent and the tracker get one report
                // per drag rather than one per progress step.
                property.commit();
                final DrawingMainFragment frag = (DrawingMainFragment) BrushOptionsFragment2.this.getParentFragment();
                frag.sendFullSettingsChanged(property.name);
                BrushOptionsFragment2.this.tracker.setCount(property.name, (int) property.getRoundedValue());
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Maps progress onto 0 to 1, e.g. progress 25 of max 100 gives 0.25. This runs for
                // user drags and programmatic moves alike.
                thumbDrawable.setBlendFraction(seekBar.getProgress() / (float) seekBar.getMax());
                // Only user drags write back to the property. Programmatic updates through
                // setLinearProgress in onFloatParamCommitted move the bar without feeding a value
                // back. The label refreshes in both cases.
                if (fromUser)
                    ProgressCurves.setLinearValue(seekBar, property);
                // The activity can be null here if the fragment is no longer attached.
                if (BrushOptionsFragment2.this.activity != null)
                    label.setText(BrushResources.getBrushSettingLabel(BrushOptionsFragment2.this.activity, property));
            }
        });
        // Positions the bar from the property's current value. The row is registered under the
        // property name so later commits can move it.
        ProgressCurves.setLinearProgress(seekBar, property);
        seekBars.put(property.name, seekBar);
        return row;
    }

    private View createSwitchRow(final BooleanProperty prop,
                                 ViewGroup parent) {
        final View row = LayoutInflater.from(activity).inflate(
                R.layout.item_brush_options_switch, parent, false);
        ((TextView) row.findViewById(R.id.label)).setText(BrushResources
                .getBrushSettingTitle(activity, prop));
        SwitchCompat switchView = (SwitchCompat) row
                .findViewById(R.id.optionSwitch);
        // Set before the listener is attached, so the initial state is not reported as a change.
        switchView.setChecked(prop.getValue());
        switchView
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        prop.setValue(isChecked);
                        if (!resetting) {
                            DrawingMainFragment frag = (DrawingMainFragment) getParentFragment();
                            frag.sendFullSettingsChanged(prop.name);
                        }
                        // The tracker flag is recorded on every change, including changes made
                        // while a reset is in progress.
                        tracker.setFlag(prop.name, isChecked);
                    }
                });
        switches.put(prop.name, switchView);
        return row;
    }

    private void refreshGrainSection() {

        if (brush != null) {
            // Rebinds without scroll-on-expand, so restoring the saved open state never scrolls
            // the view.
            bindGrainListener(false, grainPanel);
            // The grain preview follows the grain float list and not the texture. It is hidden
            // when that list is empty even if a texture is set.
            grainPreview.setVisibility(brush.getExtraFloatParams().isEmpty() ? View.GONE : View.VISIBLE);
            // With no texture, only the add button shows. With a texture, the toggle and panel
            // show, and the panel takes its stored per-brush open state.
            if (TextUtils.isEmpty(brush.getTextureName())) {
                addGrainTexture.setVisibility(View.VISIBLE);
                grainToggle.setVisibility(View.GONE);
                grainPanel.setVisibility(View.GONE);
            } else {
                addGrainTexture.setVisibility(View.GONE);
                grainToggle.setVisibility(View.VISIBLE);
                grainPanel.setVisibility(View.VISIBLE);
                // The key is the prefix plus the brush image name, so brushes that share an image
                // share one open state. It defaults to collapsed.
                grainPanelExpanded = prefs.getBoolean("grainExpandablePanelState" + brush.getImageName(), false);
                grainPanel.setExpanded(grainPanelExpanded);
                grainToggle.setActivated(grainPanelExpanded);
                shapeTexturePreview.setBackgroundResource(BrushResources.getTextureResId(brush.getImageName()));

                // The grain image is loaded by Glide from the app's assets under grains/, named by
                // the texture name.
                String path = "file:///android_asset/grains/" + brush.getTextureName();
                Glide.with(activity)
                        .load(Uri.parse(path)).into(grainPreviewImage);
            }
        }
    }

    private void refreshTaperSection() {

        if (brush != null) {
            bindTaperListener(false, taperPanel);
            // The taper section exists only when the brush has taper properties.
            if (brush.getExtraFloatParams2().isEmpty()) {
                taperPanel.setVisibility(View.GONE);
                taperPreview.setVisibility(View.GONE);
            } else {
                taperPanel.setVisibility(View.VISIBLE);
                taperPreview.setVisibility(View.VISIBLE);
                // Read the same way as the grain state, under its own prefix.
                taperPanelExpanded = prefs.getBoolean("brushTaperExpandablePanelState" + brush.getImageName(), false);

                taperPanel.setExpanded(taperPanelExpanded);
                taperToggle.setActivated(taperPanelExpanded);
            }
        }
    }

    // When b is set, scrolls the grain panel into view once its expand animation ends
    private void bindGrainListener(final boolean b, ExpandableLinearLayout expandableLinearLayout) {

        expandableLinearLayout.setListener(new ExpandListener() {
            @Override
            public void onExpandAnimationStart() {
                animating = true;
            }

            @Override
            public void onExpandAnimationEnd() {
                animating = false;
                // Scrolls only for an expand started by a toggle or texture pick (b true), not for
                // a collapse or a restored state.
                if (grainPanelExpanded && b) {
                    int scrollY = scroller.computeVerticalScrollOffset();
                    // Scrolls by the content above the grain panel minus the current offset. For
                    // example, a 600 px parameter block plus an 80 px taper preview, scrolled by
                    // 200, scrolls 480 px. If the offset is already past that point the result is
                    // not positive and nothing scrolls.
                    int height = parametersContainer.getMeasuredHeight() + taperPreview.getMeasuredHeight();
                    height -= scrollY;
                    if (height > 0) {
                        scroller.smoothScrollBy(0, height);
                    }
                }
            }
        });
    }

    // When b is set, scrolls the taper panel into view once its expand animation ends
    private void bindTaperListener(final boolean b, ExpandableLinearLayout expandableLinearLayout) {

        expandableLinearLayout.setListener(new ExpandListener() {
            @Override
            public void onExpandAnimationStart() {
                animating = true;
            }

            @Override
            public void onExpandAnimationEnd() {
                animating = false;
                if (taperPanelExpanded && b) {
                    int scrollY = scroller.computeVerticalScrollOffset();
                    // Same rule as grain, but only the parameter block lies above the taper panel.
                    // For example, 600 − 200 scrolls 400 px.
                    int height = parametersContainer.getMeasuredHeight();
                    height -= scrollY;
                    if (height > 0) {
                        scroller.smoothScrollBy(0, height);
                    }
                }
            }
        });
    }

    private void toggleGrainPanel() {

        // Binds with scrolling on before the toggle, so the end of this animation brings the panel
        // into view.
        bindGrainListener(true, grainPanel);
        if (grainPanelExpanded) {
            grainPanel.collapse();
            grainToggle.setActivated(false);
            grainPanelExpanded = false;
        } else {
            grainPanel.expand();
            grainToggle.setActivated(true);
            grainPanelExpanded = true;
        }
        // Saves the new state under the brush image name so the next refresh restores it.
        prefs.edit().putBoolean("grainExpandablePanelState" + brush.getImageName(),
                grainPanelExpanded).apply();
    }

    private void toggleTaperPanel() {
        bindTaperListener(true, taperPanel);
        if (taperPanelExpanded) {
            taperPanel.collapse();
            taperToggle.setActivated(false);
            taperPanelExpanded = false;
        } else {
            taperPanel.expand();
            taperToggle.setActivated(true);
            taperPanelExpanded = true;
        }
        prefs.edit().putBoolean("brushTaperExpandablePanelState" + brush.getImageName(), taperPanelExpanded)
                .apply();
    }

    private void resetBrushOptions() {
        // An empty texture name is the no-texture state used by refreshGrainSection and
        // onTextureChanged.
        brush.setTextureName("");
        grainToggle.setActivated(false);
        grainToggle.setVisibility(View.GONE);
        addGrainTexture.setVisibility(View.VISIBLE);
        grainPanel.collapse();
    }

    @Override
    public void onFloatParamChanged(Brush2 brush, FloatRangeProperty props) {
        // Callbacks can arrive while detached. Without this guard, getActivity and the resources
        // lookup would fail.
        if (getActivity() == null) {
            return;
        }
        if (TextUtils.equals(props.name, "hardness")) {
            // Hardness always redraws the circle bitmap, whatever the brush author is.
            brushThumbnail.setImageBitmap(SoftBrush.createCircleBitmap(brush, previewCanvas, true));
        } else if (TextUtils.equals(props.name, "size")) {
            sizeLabel.setText(getActivity().getResources().getString(R.string.brush_pixels,
                    (int) props.getRoundedValue()));
        }
    }

    @Override
    public void onFloatParamCommitted(Brush2 brush, FloatRangeProperty props) {
        // A null property stands for a whole-brush commit. It refreshes the thumbnail and size
        // label the way refreshBrushInfo does, but without rebuilding the rows.
        if (props == null) {
            // create or set brush thumbnail
            if (brush.author.equals("marker") || brush.author.equals("blur")) {
                brushThumbnail.setImageBitmap(SoftBrush.createCircleBitmap(brush, previewCanvas, true));
            } else {
                brushThumbnail.setImageResource(BrushResources.getTextureResId(brush.getImageName()));
            }

            FloatRangeProperty size = brush.findFloatParam("size");
            sizeLabel.setText(getString(R.string.brush_pixels, (int) size.getRoundedValue()));

        } else if (TextUtils.equals(props.name, "hardness")) {
            brushThumbnail.setImageBitmap(SoftBrush.createCircleBitmap(brush, previewCanvas, true));
        } else if (TextUtils.equals(props.name, "size")) {
            sizeLabel.setText(getString(R.string.brush_pixels, (int) props.getRoundedValue()));
        }

        if (props == null) {
            // Moves the bar of every property in all three lists. Names without a bar in the map
            // are skipped.
            for (FloatRangeProperty prop : brush.getFloatParams()) {
                SeekBar seekBar = seekBars.get(prop.name);
                if (seekBar != null) {
                    ProgressCurves.setLinearProgress(seekBar, prop);
                }
            }
            for (FloatRangeProperty prop : brush.getExtraFloatParams2()) {
                SeekBar seekBar = seekBars.get(prop.name);
                if (seekBar != null) {
                    ProgressCurves.setLinearProgress(seekBar, prop);
                }
            }
            for (FloatRangeProperty prop : brush.getExtraFloatParams()) {
                SeekBar seekBar = seekBars.get(prop.name);
                if (seekBar != null) {
                    ProgressCurves.setLinearProgress(seekBar, prop);
                }
            }
        } else {
            SeekBar seekBar = seekBars.get(props.name);
            if (seekBar != null) {
                // A single commit moves only that property's bar. onProgressChanged then sees
                // fromUser false and does not write the value back.
                ProgressCurves.setLinearProgress(seekBar, props);
            }
        }
    }

    @Override
    public void onBoolParamChanged(Brush2 brush, BooleanProperty prop) {
        if (prop == null) {
            // A null property means all switches are resynced. setChecked calls the change
            // listener only when the state actually differs, and that listener then reports unless
            // a reset is in progress.
            for (BooleanProperty bParam : brush.getBoolParams()) {
                SwitchCompat s = switches.get(bParam.name);
                if (s != null) {
                    s.setChecked(bParam.getValue());
                }
            }
        } else {
            SwitchCompat s = switches.get(prop.name);
            if (s != null) {
                s.setChecked(prop.getValue());
            }
        }
    }

    @Override
    public void onTextureChanged(Brush2 brush, String name) {
        // Clears scroll-on-expand first, so the empty-name path below collapses without scrolling.
        bindGrainListener(false, grainPanel);
        if (!TextUtils.isEmpty(name)) {
            String path = "file:///android_asset/grains/" + name;
            Glide.with(activity).load(Uri.parse(path))
                    .into(grainPreviewImage);
            shapeTexturePreview.setBackgroundResource(BrushResources.getTextureResId(brush.getImageName()));
            // Rebinds with scrolling on before expanding, so a picked texture's panel is brought
            // into view if an expand animation runs.
            bindGrainListener(true, grainPanel);
            grainPanel.setVisibility(View.VISIBLE);
            grainPanel.setExpanded(true);
            grainToggle.setActivated(true);
            grainToggle.setVisibility(View.VISIBLE);
            addGrainTexture.setVisibility(View.GONE);
            // Forced open because a new texture was just chosen. Unlike the toggle, this state is
            // not saved to preferences.
            grainPanelExpanded = true;
        } else {
            grainToggle.setActivated(false);
            grainToggle.setVisibility(View.GONE);
            addGrainTexture.setVisibility(View.VISIBLE);
            grainPanel.setExpanded(false);
        }
    }

    @Override
    public void onGroupChanged(String id, String name) {
        // Moves the listener from the old brush to the newly active one, then redraws everything
        // for it. While stopped, brushManager is null and only the removal happens.
        if (brush != null) {
            brush.removeListener(this);
        }
        if (brushManager != null) {
            brush = brushManager.getActiveBrush();
            brush.addListener(this);
            if (previewView != null) {
                previewView.setBrush(brushManager.getActiveBrush(), Color.BLACK, false);
            }
            refreshBrushInfo();
        }
    }

    @Override
    public void onBrushChanged(String categoryID, String brushID, String path) {
    }

    @Override
    public void onBrushUpdated(Brush2 updatedBrush, boolean reset) {
        // Any update that is not a reset means the brush differs from its reset state, so reset
        // becomes available again.
        resetButton.setEnabled(!reset);
    }

    @Override
    public void onBrushReplaced(String categoryID, String newID, String brushInternalPath) {
    }

}
