/*
 * Edits the shape tool's size, opacity and draw/erase mode through a data-binding layout that uses
 * this fragment as its handler. It keeps two shapes from the shape library: the selected shape,
 * and the active shape, which falls back to the selected one. Each slider move, step button and
 * mode change writes to both shapes. loadShapeSettings reads the size and opacity nodes of both
 * shapes and pushes the active shape's values into the seek bars, radio buttons and preview.
 * updateSliderStates refreshes the bound ranges and disables controls when the active shape has no
 * size node. Finished changes are reported to the parent by parameter name.
 */
package garteto.brushpanel;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;

import garteto.drawui.SwipeDismissTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.drawing.app.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.svg.Svg;

import garteto.databinding.BrushSettingsBinding;
import garteto.drawui.ProgressCurves;
import garteto.property.FloatRangeProperty;
import garteto.drawable.BlendThumbDrawable;
import garteto.drawable.CheckerboardTrackDrawable;
import garteto.drawable.PointedTrackDrawable;
import garteto.library.ShapeLibrary;

public class ShapeOptionsPanel extends BaseToolFragment {
    /**
     * Selected shape from the library; receives the same size, opacity and mode writes as
     * currentShape.
     */
    ShapeModel drawShape;
    /**
     * Active shape, or drawShape when the library has no active one; its values decide what the
     * controls display.
     */
    ShapeModel currentShape;

    private DrawingEngine engine;
    private ShapeLibrary shapeSource;

    /**
     * Nodes of drawShape, null when that shape lacks a size or opacity node.
     */
    private FloatRangeProperty drawSize;
    private FloatRangeProperty drawOpacity;

    /**
     * Nodes of currentShape; they are the same objects as drawSize and drawOpacity when both
     * shapes coincide, which the step methods test for.
     */
    private FloatRangeProperty currentSize;
    private FloatRangeProperty currentOpacity;

    /**
     * Created in onCreateView; loadShapeSettings and updateSliderStates write through it, so both
     * need the view to exist.
     */
    private BrushSettingsBinding binding;

    @Override
    public boolean consumesBack() {
        ((DrawingMainFragment) getParentFragment()).showShapeCollapsedSliders(
                null, null, null, "full_settings", false);
        // Always reports back as handled, collapsing with false as the last argument, whereas
        // swipe down and Done pass true.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // loadShapeSettings dereferences shapeSource without a check, so the activity must supply
        // a shape library here.
        shapeSource = ((DrawingActivity) getActivity()).getBrushManager();

        loadShapeSettings();

        final View view = getView();
        // The preview is sized only after layout, because the size needs the measured preview
        // height.
        if (drawShape != null && view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    final Svg svg = new Svg(getContext(), currentShape.getIconPath());

                    final FloatRangeProperty size = currentShape.findNode("size");
                    // The margin is the size node's maximum, or 50 when the active shape has no
                    // size node.
                    final int margin = size == null ? 50 : (int) size.maximum;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) binding.shapePreview.getLayoutParams();
                    final int height = binding.shapePreview.getHeight();

                    binding.shapePreview.setMargin(margin);
                    // Width follows the icon's aspect ratio plus the margin. For example, a 200 by
                    // 100 icon with a measured height of 300 and a margin of 50 gives a width of
                    // 2*300+50 = 650 and a height of 350.
                    params.width = (int)((svg.getWidth()/svg.getHeight())*height)+margin;
                    params.height = height + margin;
                    binding.shapePreview.setLayoutParams(params);

                    updateSliderStates();

                    // Sets the binding's blend mode to draw whatever mode the shape itself has.
                    binding.setBlendMode(BlendMode.BRUSH_DRAW);
                }
            });
        }
    }
    
    /**
     * Does nothing until onActivityCreated has set shapeSource; after that it rereads both shapes
     * so a changed selection shows up.
     */
    public void refreshFromEngine() {
        if(shapeSource != null) {
            loadShapeSettings();
        }
    }

    private void loadShapeSettings() {
        currentShape = shapeSource.getActiveShape();
        drawShape = shapeSource.getSelectedShape();
        if (currentShape == null)
        {
            currentShape = drawShape;
        }

        if (drawShape != null)
        {
            drawSize = drawShape.findNode("size");
            drawOpacity = drawShape.findNode("opacity");
        }

        if (currentShape != null) {
            currentSize = currentShape.findNode("size");
            currentOpacity = currentShape.findNode("opacity");

            if (currentSize != null) {
                // The fraction from interpolate(0, 1) is scaled by the seek bar's max and
                // truncated, so 0.257 with a max of 100 gives progress 25.
                final float sizeVal = currentSize.interpolate(0, 1);
                binding.sizeSeekBar.setProgress((int) (sizeVal * binding.sizeSeekBar.getMax()));
            } else {
                // With no size node the size bar is disabled, reset to 0 and its thumb deselected.
                // The cast relies on the BlendThumbDrawable installed in onViewCreated, which runs
                // before onActivityCreated.
                binding.sizeSeekBar.setEnabled(false);
                binding.sizeSeekBar.setProgress(0);
                ((BlendThumbDrawable) binding.sizeSeekBar.getThumb()).setSelected(false);
            }

            // Opacity progress comes from the active shape's opacity, when it has that node.
            if (currentOpacity != null) {
                binding.opacitySeekBar.setProgress((int) (currentOpacity.interpolate(0, 1) * binding.opacitySeekBar.getMax()));
            }

            updateSliderStates();

            // Each radio button reflects the mode; a mode that is neither draw nor erase leaves
            // both unchecked.
            BlendMode mode = currentShape.getBlendMode();
            binding.drawRadio.setChecked(mode == BlendMode.BRUSH_DRAW);
            binding.eraseRadio.setChecked(mode == BlendMode.BRUSH_ERASE);

            binding.shapePreview.setShape(currentShape);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        engine = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_expanded_shape_options, container, false);
        // Exposes this fragment to the layout as its handler variable, through which the public
        // step and done methods are reachable.
        binding.setHandler(this);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only swipe down acts, collapsing with true as the last argument, the same as
        // onDoneClicked.
        if ( binding.optionsLayout != null )
        {
            binding.optionsLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext())
            {
                @Override
                public void onSwipeUp()
                {
                }

                @Override
                public void onSwipeDown()
                {
                    ((DrawingMainFragment) getParentFragment()).showShapeCollapsedSliders(
                            null, null, null, "full_settings", true);
                }
            });
        }

        // The library is fetched only as a presence check; both shapes must already be loaded.
        // Checking a radio button from loadShapeSettings also fires this listener when the checked
        // button changes, so loading can report a mode change to the parent.
        binding.modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ShapeLibrary manager = ((DrawingActivity) getActivity()).getBrushManager();
                if (manager != null) {
                    if (checkedId == R.id.rb_shape_mode_draw) {
                        drawShape.setBlendMode(BlendMode.BRUSH_DRAW);
                        currentShape.setBlendMode(BlendMode.BRUSH_DRAW);
                        ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged("draw_mode");
                    } else if (checkedId == R.id.rb_shape_mode_erase) {
                        drawShape.setBlendMode(BlendMode.BRUSH_ERASE);
                        currentShape.setBlendMode(BlendMode.BRUSH_ERASE);
                        ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged("erase_mode");
                    }
                }
            }
        });

        // Each bar gets its own thumb, whose blend fraction follows that bar's progress.
        final BlendThumbDrawable sizeThumb = new BlendThumbDrawable(getActivity());
        final BlendThumbDrawable opacityThumb = new BlendThumbDrawable(getActivity());

        binding.sizeSeekBar.setProgressDrawable(new PointedTrackDrawable(getActivity()));
        binding.sizeSeekBar.setThumb(sizeThumb);
        // Transition names identify the bars for shared-element transitions.
        ViewCompat.setTransitionName(binding.sizeSeekBar, "seekBar_size");

        binding.opacitySeekBar.setProgressDrawable(new CheckerboardTrackDrawable(getActivity()));
        binding.opacitySeekBar.setThumb(opacityThumb);
        ViewCompat.setTransitionName(binding.opacitySeekBar, "seekBar_opacity");

        binding.sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so setProgress calls from loadShapeSettings also write
                // values back into the nodes.
                sizeThumb.setBlendFraction((float) seekBar.getProgress() / seekBar.getMax());

                if (drawSize != null) {
                    // Progress maps linearly onto each node's range: with a minimum of 1, a
                    // maximum of 100 and progress 50 of 100, lerp gives 1 + 0.5*99 = 50.5.
                    drawSize.setValue(MathUtils.lerp(
                            drawSize.minimum, drawSize.maximum, (float) progress / seekBar.getMax()));
                }

                if (currentSize != null) {
                    currentSize.setValue(MathUtils.lerp(
                            currentSize.minimum, currentSize.maximum, (float) progress / seekBar.getMax()));
                }

                updateSliderStates();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the drag ends, only the active shape's node is committed and reported;
                // drawSize was updated during the drag but is not committed here.
                if (currentSize != null) {
                    currentSize.commit();
                    ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged(currentSize.name);
                }

                updateSliderStates();
            }
        });

        binding.opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same linear mapping as the size bar, applied to both opacity nodes.
                opacityThumb.setBlendFraction((float) seekBar.getProgress() / seekBar.getMax());

                if (drawOpacity != null) {
                    drawOpacity.setValue(MathUtils.lerp(
                            drawOpacity.minimum, drawOpacity.maximum, (float) progress / seekBar.getMax()));
                }

                if (currentOpacity != null) {
                    currentOpacity.setValue(MathUtils.lerp(
                            currentOpacity.minimum, currentOpacity.maximum, (float) progress / seekBar.getMax()));
                }

                updateSliderStates();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only currentOpacity is committed and named to the parent, mirroring the size
                // bar.
                if (currentOpacity != null) {
                    currentOpacity.commit();
                    ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged(currentOpacity.name);
                }

                updateSliderStates();
            }
        });
    }

    /**
     * Pushes the active nodes into the binding and sets each bar's progress through
     * ProgressCurves. A missing opacity node leaves the opacity bar untouched. A missing size node
     * disables the size bar and the tools and close buttons.
     */
    private void updateSliderStates() {
        if (currentSize != null) {
            binding.setSizeRange(currentSize);
        }

        if (currentOpacity != null) {
            binding.setOpacityRange(currentOpacity);
        }

        if (currentOpacity != null) {
            ProgressCurves.setLinearProgress(binding.opacitySeekBar, currentOpacity);
        }

        if (currentSize != null) {
            ProgressCurves.setLinearProgress(binding.sizeSeekBar, currentSize);
        } else {
            binding.sizeSeekBar.setEnabled(false);
            binding.toolsButton.setEnabled(false);
            binding.closeButton.setEnabled(false);
        }
    }

    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * Collapses with true as the last argument, the same as swipe down.
     */
    public void onDoneClicked() {
        ((DrawingMainFragment) getParentFragment()).showShapeCollapsedSliders(
                null, null, null, "full_settings", true);
    }

    /**
     * Steps down by one from the rounded value: if getRoundedValue returns 13, the node becomes
     * 12. drawSize is stepped only when it is a different object, so a shared node moves once.
     * Only the active node's name is reported.
     */
    public void decrementSize()
    {
        if (drawSize != null && drawSize != currentSize) {
            drawSize.setValue(drawSize.getRoundedValue() - 1.0F);
        }

        if (currentSize != null) {
            currentSize.setValue(currentSize.getRoundedValue() - 1.0F);
            ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged(currentSize.name);
        }

        updateSliderStates();
    }

    /**
     * Mirror of decrementSize that adds one; a rounded 13 becomes 14, and a shared node is still
     * stepped once.
     */
    public void incrementSize()
    {
        if (drawSize != null && drawSize != currentSize) {
            drawSize.setValue(drawSize.getRoundedValue() + 1.0F);
        }

        if (currentSize != null) {
            currentSize.setValue(currentSize.getRoundedValue() + 1.0F);
            ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged(currentSize.name);
        }

        updateSliderStates();
    }

    /**
     * Same stepping for opacity: a rounded 40 becomes 39, and drawOpacity is skipped when it is
     * the same node as currentOpacity.
     */
    public void decrementOpacity()
    {
        if (drawOpacity != null && drawOpacity != currentOpacity) {
            drawOpacity.setValue(drawOpacity.getRoundedValue() - 1.0F);
        }

        if (currentOpacity != null) {
            currentOpacity.setValue(currentOpacity.getRoundedValue() - 1.0F);
            ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged(currentOpacity.name);
        }

        updateSliderStates();
    }

    /**
     * Mirror of decrementOpacity that adds one to each distinct node and reports only the active
     * node's name.
     */
    public void incrementOpacity()
    {
        if (drawOpacity != null && drawOpacity != currentOpacity) {
            drawOpacity.setValue(drawOpacity.getRoundedValue() + 1.0F);
        }

        if (currentOpacity != null) {
            currentOpacity.setValue(currentOpacity.getRoundedValue() + 1.0F);
            ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged(currentOpacity.name);
        }

        updateSliderStates();
    }
}
