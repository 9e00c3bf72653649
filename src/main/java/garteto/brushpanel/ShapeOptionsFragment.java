/*
 * Shows size and opacity sliders and a preview for the shape in the host's shape library, writing
 * slider changes into up to two shape models. bindShapeProperties reads size and opacity nodes
 * from the active shape, falling back to the selected shape, and also from the selected shape
 * itself; it runs from onActivityCreated, after onViewCreated has made the views, and again from
 * refresh. Each slider change updates the active shape's property, and user changes also reach the
 * selected shape's. Releasing a slider commits the active property and reports its name to the
 * parent fragment.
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
import com.renlenex.draw.engine.shape.ShapeModel;

import garteto.drawable.BlendThumbDrawable;
import garteto.drawable.CheckerboardTrackDrawable;
import garteto.drawable.PointedTrackDrawable;
import garteto.drawui.BrushResources;
import garteto.drawui.ProgressCurves;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.property.FloatRangeProperty;
import garteto.library.ShapeLibrary;

import java.util.Collections;

/**
 * A fragment that manages shape options quick tools category panel.
 * The presented values are contained in a {@link ShapeLibrary}.
 * <p>
 * <p>Refreshing the panel can be done using instance reference and {@link #refresh()}</p>
 */
public class ShapeOptionsFragment extends BaseToolFragment {

    private SeekBar primarySeekBar;
    private SeekBar secondarySeekBar;
    /**
     * The host's shape library; refresh does nothing until onActivityCreated has set it.
     */
    private ShapeLibrary shapeSettings;
    private ImageView previewImage;
    /**
     * Read from the active shape; these two are moved, committed and reported.
     */
    private FloatRangeProperty sizeProperty;
    private FloatRangeProperty opacityProperty;
    /**
     * Read from the selected shape; these two are written only by user drags and are not committed
     * here.
     */
    private FloatRangeProperty fillSizeProperty;
    private FloatRangeProperty fillOpacityProperty;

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
        shapeSettings = ((DrawingActivity) getActivity()).getBrushManager();
        if (shapeSettings != null) {
            // Runs after onViewCreated, so the seek bars, their thumbs and the preview already
            // exist.
            bindShapeProperties();
        }
    }

    /**
     * Refreshes the UI by re-reading the associated values.
     */
    public void refresh() {
        if (shapeSettings != null) {
            bindShapeProperties();
        }
    }

    private void bindShapeProperties() {
        ShapeModel tool = shapeSettings.getSelectedShape();
        ShapeModel active = shapeSettings.getActiveShape();
        // With no active shape, both pairs of properties come from the selected shape.
        if (active == null) {
            active = tool;
        }

        // Nothing is bound when no shape is selected, even if an active shape exists, and the
        // property fields keep their previous values.
        if (tool != null) {
            sizeProperty = active.findNode("size");
            opacityProperty = active.findNode("opacity");
            fillSizeProperty = tool.findNode("size");
            fillOpacityProperty = tool.findNode("opacity");

            // A missing size node disables the first slider, empties it and deselects its thumb,
            // which onViewCreated set as a BlendThumbDrawable; the fallback name "seekBar_size"
            // keeps the slider named for transitions.
            if (sizeProperty != null) {
                ProgressCurves.setLinearProgress(primarySeekBar, sizeProperty);
                ViewCompat.setTransitionName(primarySeekBar, "seekBar_" + sizeProperty.name);
            } else {
                primarySeekBar.setEnabled(false);
                primarySeekBar.setProgress(0);
                ((BlendThumbDrawable) primarySeekBar.getThumb()).setSelected(false);
                ViewCompat.setTransitionName(primarySeekBar, "seekBar_size");
            }
            // A missing opacity node only disables the slider, leaving its position as it was.
            if (opacityProperty != null) {
                ProgressCurves.setLinearProgress(secondarySeekBar, opacityProperty);
            } else {
                secondarySeekBar.setEnabled(false);
            }
            previewImage.setImageResource(BrushResources.getShapeResId(active.getType()));
            // Falls back to "seekBar_opacity" when the active shape has no opacity node.
            ViewCompat.setTransitionName(secondarySeekBar, "seekBar_" + (opacityProperty != null ? opacityProperty.name : "opacity"));
            // The preview image shows the active shape's type, while its transition name uses the
            // selected shape's type.
            ViewCompat.setTransitionName(previewImage, "shape_preview_" + tool.getType());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collapsed_shape_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The expand button and an upward swipe both pass the preview and both sliders to the
        // parent for the expanded sliders.
        view.findViewById(R.id.btn_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawingMainFragment) getParentFragment()).showShapeExpandedSliders(previewImage, primarySeekBar, secondarySeekBar, "quick_settings");
            }
        });
        // The swipe area is optional in the layout; without it only taps and the expand button
        // act.
        View shapeOptionsLayout = view.findViewById(R.id.layout_shape_options);
        if (shapeOptionsLayout != null) {
            shapeOptionsLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext()) {
                @Override
                public void onSwipeDown() {
                    DrawingMainFragment parentFragment = (DrawingMainFragment) getParentFragment();
                    parentFragment.hideOpenPanels();
                }

                @Override
                public void onSwipeUp() {
                    ((DrawingMainFragment) getParentFragment()).showShapeExpandedSliders(previewImage, primarySeekBar, secondarySeekBar, "quick_settings");
                }
            });
        }
        // Looked up after the listeners above are set, which works because they read previewImage
        // only when a gesture arrives.
        previewImage = (ImageView) view.findViewById(R.id.shape_preview);
        // A tap on the preview opens the collapsed shape list, with the preview as the single
        // shared view.
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawingMainFragment) getParentFragment()).showShapeCollapsedPanel(Collections.singletonList(previewImage),
                        "quick_settings", false);
            }
        });

        // Separate thumbs keep each slider's blend independent.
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
                // The blend is the slider's fraction of its range, e.g. progress 50 with max 200
                // gives 0.25.
                primaryThumb.setBlendFraction((float) seekBar.getProgress() / seekBar.getMax());
                if (sizeProperty != null) {
                    ProgressCurves.setLinearValue(seekBar, sizeProperty);
                }
                // Changes not made by the user, such as a progress set in code, reach only the
                // active shape's property; a drag writes the same value to both.
                if (fromUser && fillSizeProperty != null) {
                    ProgressCurves.setLinearValue(seekBar, fillSizeProperty);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (sizeProperty != null) {
                    // Only the active shape's size is committed and reported, once per drag, on
                    // release.
                    sizeProperty.commit();
                    ((DrawingMainFragment) getParentFragment()).sendQuickSettingsChanged(sizeProperty.name);
                }
            }
        });

        secondarySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same blend rule as the size slider.
                secondaryThumb.setBlendFraction((float) seekBar.getProgress() / seekBar.getMax());
                if (opacityProperty != null) {
                    ProgressCurves.setLinearValue(seekBar, opacityProperty);
                }
                // As with size, only user changes reach the selected shape's opacity.
                if (fromUser && fillOpacityProperty != null) {
                    ProgressCurves.setLinearValue(seekBar, fillOpacityProperty);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the active shape's opacity is committed and reported, on release.
                if (opacityProperty != null) {
                    opacityProperty.commit();
                    ((DrawingMainFragment) getParentFragment()).sendQuickSettingsChanged(opacityProperty.name);
                }
            }
        });
    }
}
