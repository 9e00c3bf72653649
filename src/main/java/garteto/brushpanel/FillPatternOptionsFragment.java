/*
 * Shows two sliders and a preview image for the active fill pattern and writes slider movement
 * back into that pattern's first two parameters. onViewCreated finds the views and installs the
 * listeners, and onActivityCreated, which runs after it, reads the active pattern from the host's
 * pattern manager and sets slider positions, preview image and transition names. Dragging updates
 * a property live; releasing commits it, tells the parent fragment which setting changed and
 * records the rounded value in the preset store. The expand button and an upward swipe open the
 * expanded sliders, a preview tap opens the collapsed pattern list, and a downward swipe closes
 * open panels.
 */
package garteto.brushpanel;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.floodfill.ParameterGroup;

import garteto.drawable.BlendThumbDrawable;
import garteto.drawable.CheckerboardTrackDrawable;
import garteto.drawable.PointedTrackDrawable;
import garteto.drawui.BrushResources;
import garteto.drawui.ProgressCurves;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.property.FloatRangeProperty;
import garteto.library.PatternManager;
import garteto.library.ToolUsage;

import java.util.Collections;

/**
 * A fragment that manages fill pattern options quick tools category panel.
 */
public class FillPatternOptionsFragment extends BaseToolFragment {

    private SeekBar primarySeekBar;
    private SeekBar secondarySeekBar;
    private ImageView previewImage;

    /**
     * Stay null when there is no pattern manager or active pattern; every slider callback checks
     * them, so the sliders then move without changing anything.
     */
    private FloatRangeProperty primaryProperty;
    private FloatRangeProperty secondaryProperty;
    /**
     * The host's preset store, which receives a slider's rounded value each time a drag ends.
     */
    private ToolUsage history;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared-element transitions need API 21; one inflated transition serves both entering and
        // returning, with overlap allowed in both directions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition sharedTransition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.image_transform);
            setSharedElementReturnTransition(sharedTransition);
            setSharedElementEnterTransition(sharedTransition);
            setAllowEnterTransitionOverlap(true);
            setAllowReturnTransitionOverlap(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the seek bars and preview image used below already exist.
        history = ((DrawingActivity) getActivity()).getPresetStore();
        PatternManager textureLibrary = ((DrawingActivity) getActivity()).getTextureManager();
        if (textureLibrary != null) {
            ParameterGroup texturePattern = textureLibrary.getActivePattern();
            if (texturePattern != null) {
                // The active pattern must have at least two parameters and both must be
                // FloatRangeProperty; index 0 drives the pointed track and index 1 the
                // checkerboard track.
                primaryProperty = (FloatRangeProperty) texturePattern.getParameters().get(0);
                secondaryProperty = (FloatRangeProperty) texturePattern.getParameters().get(1);

                // The sliders are placed from the current property values before any drag can
                // write to them.
                ProgressCurves.setLinearProgress(primarySeekBar, primaryProperty);
                ProgressCurves.setLinearProgress(secondarySeekBar, secondaryProperty);
                previewImage.setImageResource(BrushResources.getFillPatternResId(texturePattern.getName()));

                // Each name joins a fixed prefix with the property or pattern name, e.g.
                // "seekBar_" plus the first parameter's name, so it is tied to what the view shows
                // during a shared-element transition.
                ViewCompat.setTransitionName(primarySeekBar, "seekBar_" + primaryProperty.name);
                ViewCompat.setTransitionName(secondarySeekBar, "seekBar_" + secondaryProperty.name);
                ViewCompat.setTransitionName(previewImage, "fill_pattern_preview_" + texturePattern.getName());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collapsed_fill_pattern_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The expand button and an upward swipe both pass the same three views to the parent for
        // the expanded sliders.
        view.findViewById(R.id.btn_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawingMainFragment) getParentFragment()).showFillExpandedSliders(previewImage, primarySeekBar, secondarySeekBar, "quick_settings");
            }
        });

        // The swipe area is optional in the layout; without it only taps and the expand button
        // act.
        View fillPatternOptionsLayout = view.findViewById(R.id.layout_fill_pattern_options);
        if (fillPatternOptionsLayout != null) {
            fillPatternOptionsLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext()) {
                @Override
                public void onSwipeDown() {
                    DrawingMainFragment parentFragment = (DrawingMainFragment) getParentFragment();
                    parentFragment.hideOpenPanels();
                }

                @Override
                public void onSwipeUp() {
                   ((DrawingMainFragment) getParentFragment()).showFillExpandedSliders(previewImage, primarySeekBar, secondarySeekBar, "quick_settings");
                }
            });
        }
        // Looked up after the listeners above are set, which works because they read previewImage
        // only when a gesture arrives.
        previewImage = (ImageView) view.findViewById(R.id.fill_pattern_preview);
        // A tap on the preview returns to the collapsed pattern list, with the preview as the
        // single shared view.
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawingMainFragment) getParentFragment()).showFillCollapsedPanel(Collections.singletonList(previewImage),
                        "quick_settings", false);
            }
        });

        // Each slider gets its own thumb so their blend fractions stay independent.
        final BlendThumbDrawable primaryThumb = new BlendThumbDrawable(getActivity());
        final BlendThumbDrawable secondaryThumb = new BlendThumbDrawable(getActivity());

        primarySeekBar = (SeekBar) view.findViewById(R.id.primary_seekBar);
        primarySeekBar.setProgressDrawable(new PointedTrackDrawable(getActivity()));
        primarySeekBar.setThumb(primaryThumb);

        secondarySeekBar = (SeekBar) view.findViewById(R.id.secondary_seekBar);
        secondarySeekBar.setProgressDrawable(new CheckerboardTrackDrawable(getActivity()));
        secondarySeekBar.setThumb(secondaryThumb);

        primarySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The blend is the slider's fraction of its range, e.g. progress 30 with max 120
                // gives 0.25; it is updated even when no property is bound.
                primaryThumb.setBlendFraction((float) seekBar.getProgress() / seekBar.getMax());
                if (primaryProperty != null) {
                    // Writes the value on every change, whether or not the user made it.
                    ProgressCurves.setLinearValue(seekBar, primaryProperty);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (primaryProperty != null) {
                    // Commit runs once per drag, on release, rather than for each intermediate
                    // value.
                    primaryProperty.commit();
                    ((DrawingMainFragment) getParentFragment()).sendQuickSettingsChanged(primaryProperty.name);
                    // The rounded value is cast to int, dropping any fraction, and stored under
                    // the property's name.
                    history.setCount(primaryProperty.name, (int) primaryProperty.getRoundedValue());
                }
            }
        });

        secondarySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same blend rule as the first slider.
                secondaryThumb.setBlendFraction((float) seekBar.getProgress() / seekBar.getMax());
                if (secondaryProperty != null) {
                    ProgressCurves.setLinearValue(seekBar, secondaryProperty);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (secondaryProperty != null) {
                    // Same release sequence as the first slider, applied to the second parameter.
                    secondaryProperty.commit();
                    ((DrawingMainFragment) getParentFragment()).sendQuickSettingsChanged(secondaryProperty.name);
                    history.setCount(secondaryProperty.name, (int) secondaryProperty.getRoundedValue());
                }
            }
        });
    }
}
