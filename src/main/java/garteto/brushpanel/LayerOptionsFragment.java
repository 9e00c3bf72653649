/*
 * Shows and edits the options of one drawing layer: blend mode, opacity, copy, merge, clean,
 * transform, lock, delete and reordering. Changes go to the host activity's DrawingEngine as
 * Command objects, except merge, which goes to the LayerOptionsListener. The engine is fetched and
 * this fragment is registered as its layer listener in onStart, then unregistered and cleared in
 * onStop. The target layer id comes from the arguments or saved state, then follows each selection
 * the engine reports. Controls start from the list given to setLayers and are refreshed by the
 * engine's layer callbacks.
 */
package garteto.brushpanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import garteto.background.BlendModeAdapter;
import garteto.drawable.BlendThumbDrawable;
import garteto.drawable.CheckerboardTrackDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LayerOptionsFragment extends BackHandlingFragment implements DrawingEngine.LayerListener {

    /**
     * Order matters: spinner positions, the names built from this list and indexOf lookups all use
     * the same index, so position n in the spinner is blendModes.get(n).
     */
    final List<BlendMode> blendModes = BlendMode.getLayerBlendModes();

    /**
     * Merge is handed to this callback instead of being sent as an engine command; the panel
     * closes whether or not a listener is set.
     */
    public interface LayerOptionsListener {

        void onMergeRequested();
    }

    private Spinner blendModeSpinner;
    private SeekBar opacitySeekBar;
    private View deleteButton;
    private View mergeButton;
    private View copyButton;
    private View lockButton;
    private TextView lockLabel;
    private ImageView lockImage;
    private View cleanButton;
    private View transformButton;
    private View moveUpButton;
    private View moveDownButton;
    private TextView blendModeTitle;

    private BlendModeAdapter blendModeAdapter;
    private DrawingEngine drawingEngine;
    /**
     * Read only in onViewCreated to set the first state of the controls, so it must be set before
     * the view is created or the controls keep their layout defaults.
     */
    private List<LayerInfo> layers;

    /**
     * Layer the lock and move buttons act on; copy, clean and delete act on the engine's active
     * layer instead.
     */
    private UUID targetLayerId;

    private LayerOptionsListener listener;

    public void setLayers (List<LayerInfo> layers) {

        this.layers = layers;
    }

    public void setListener(LayerOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate rather than as a field initializer because getString needs the
        // fragment to be attached.
        blendModeAdapter = new BlendModeAdapter(getActivity(), buildBlendModeNames(blendModes));

        // Arguments are required: a fragment created without them fails here.
        final UUID paramsTargetLayerId = (UUID) getArguments().getSerializable("targetLayerId");
        // A saved id wins over the argument, so after recreation the panel keeps the layer it last
        // followed rather than the one it opened with.
        if (savedInstanceState != null) {
            targetLayerId = (UUID) savedInstanceState.getSerializable("targetLayerId");
        }

        if (targetLayerId == null) {
            targetLayerId = paramsTargetLayerId;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the field stops callbacks and turns the null-checked handlers into no-ops while
        // stopped.
        if (drawingEngine != null) {
            drawingEngine.removeLayerListener(this);
            drawingEngine = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate so the followed layer survives recreation.
        outState.putSerializable("targetLayerId", targetLayerId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_layer_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clicks on the root view outside the controls close the panel by popping the parent
        // fragment's child back stack.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });

        blendModeSpinner = (Spinner) view.findViewById(R.id.chosen_blend_mode_spinner);
        blendModeSpinner.setAdapter(blendModeAdapter);
        blendModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes blendModes directly because the adapter's names were built
                // in the same order.
                BlendMode selectedBlendMode = blendModes.get(position);
                if (drawingEngine != null) {
                    drawingEngine.applyCommand(Command.setLayerBlendMode(selectedBlendMode));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final TextView opacityLabel = (TextView) view.findViewById(R.id.opacity_label);
        // Shows 100% until updateOpacity sets the real progress.
        opacityLabel.setText(getString(R.string.decimal_percent, 100));

        final BlendThumbDrawable thumb = new BlendThumbDrawable(getActivity());

        opacitySeekBar = (SeekBar) view.findViewById(R.id.opacity_seekBar);
        opacitySeekBar.setProgressDrawable(new CheckerboardTrackDrawable(getActivity()));
        opacitySeekBar.setThumb(thumb);
        // Progress is a percentage from 0 to 100 and is sent to the engine as that float, so 40 is
        // sent as 40f, not 0.4f.
        opacitySeekBar.setMax(100);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The thumb gets a fraction of the range, e.g. progress 40 of max 100 gives 0.4.
                thumb.setBlendFraction(seekBar.getProgress() / (float) seekBar.getMax());
                // Only drags send a preview; setProgress from updateOpacity reports fromUser
                // false, so syncing from the engine sends no command.
                if (fromUser) {
                    drawingEngine.applyCommand(Command.setLayerOpacityPreview((float) progress));
                }
                // getString needs an attached fragment, and this can fire while detached.
                if (isAdded()) {
                    opacityLabel.setText(getString(R.string.decimal_percent, progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ignore
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (drawingEngine != null) {
                    // The value is committed once when the drag ends, after the previews sent
                    // while it moved.
                    drawingEngine.applyCommand(Command.setLayerOpacity((float) seekBar.getProgress()));
                }
            }
        });

        deleteButton = view.findViewById(R.id.btn_delete_layer);
        mergeButton = view.findViewById(R.id.btn_merge_layer);
        copyButton = view.findViewById(R.id.btn_copy_layer);
        lockButton = view.findViewById(R.id.btn_lock_layer);
        cleanButton = view.findViewById(R.id.btn_clean_layer);
        transformButton = view.findViewById(R.id.btn_transform_layer);
        moveUpButton = view.findViewById(R.id.btn_move_layer_up);
        moveDownButton = view.findViewById(R.id.btn_move_layer_down);
        lockLabel = (TextView) view.findViewById(R.id.btn_lock_layer_label);
        lockImage = (ImageView) view.findViewById(R.id.btn_lock_layer_image);
        blendModeTitle = (TextView) view.findViewById(R.id.chosen_blend_mode_spinner_title);

        // Copies the engine's active layer, not targetLayerId, then closes the panel.
        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                drawingEngine.applyCommand(Command.copyActiveLayer());

                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });

        mergeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMergeRequested();
                }

                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });

        // Needs the host activity to be a DrawingActivity; the panel stays open.
        transformButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((DrawingActivity) getActivity()).showToolsFragment();
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clean is a fill of the layer with 0, after which the panel closes.
                drawingEngine.applyCommand(Command.fillLayer(0));

                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles by id and keeps the panel open; the engine's onLayersChanged callback
                // then refreshes the lock label, icon and enabled states.
                drawingEngine.applyCommand(Command.toggleLayerLockById(targetLayerId));
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Removes the engine's active layer, then closes the panel.
                drawingEngine.applyCommand(Command.removeActiveLayer());

                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });

        moveUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingEngine != null) {
                    // Moves by target id and keeps the panel open, so repeated taps keep moving
                    // the same layer while onLayersChanged updates which moves are still allowed.
                    drawingEngine.applyCommand(Command.moveLayerUp(targetLayerId));
                }
            }
        });

        moveDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingEngine != null) {
                    drawingEngine.applyCommand(Command.moveLayerDown(targetLayerId));
                }
            }
        });

        // 15 is passed as maxLayers, so copy is disabled once 15 layers exist.
        if (layers != null) {
            final LayerInfo selectedLayer = findLayerById(layers, targetLayerId);
            updateControls(selectedLayer, layers.size(), 15);
            updateOpacity(selectedLayer);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Callbacks from here to onStop keep the controls in step with the engine.
        drawingEngine = ((DrawingActivity) getActivity()).getDrawingEngine();
        if (drawingEngine != null) {
            drawingEngine.addLayerListener(this);
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Does nothing for a null layer. Worked case: 3 layers, unlocked layer at position 0 gives
     * copy on (3 < 15), merge off (position 0), delete on, move up on (0 < 2), move down off. A
     * locked layer turns off every control except lock, which needs more than one layer.
     */
    private void updateControls(LayerInfo selectedLayer, int layersCount, int maxLayers) {
        if (selectedLayer != null) {
            copyButton.setEnabled(!selectedLayer.locked && layersCount < maxLayers);
            mergeButton.setEnabled(!selectedLayer.locked && layersCount > 1 && selectedLayer.position != 0);
            cleanButton.setEnabled(!selectedLayer.locked);
            transformButton.setEnabled(!selectedLayer.locked);
            deleteButton.setEnabled(!selectedLayer.locked && layersCount > 1);
            moveUpButton.setEnabled(!selectedLayer.locked && selectedLayer.position < layersCount - 1);
            moveDownButton.setEnabled(!selectedLayer.locked && selectedLayer.position > 0);
            lockButton.setEnabled(layersCount > 1);

            lockLabel.setText(selectedLayer.locked ? R.string.layers_unlock : R.string.layers_lock);
            lockImage.setImageResource(selectedLayer.locked
                                               ? R.drawable.btn_layer_unlock_selector
                                               : R.drawable.btn_layer_lock_selector);

            blendModeSpinner.setEnabled(!selectedLayer.locked);
            // Passing false sets the selection without animation.
            blendModeSpinner.setSelection(blendModes.indexOf(selectedLayer.blendMode), false);

            opacitySeekBar.setEnabled(!selectedLayer.locked);

            blendModeTitle.setEnabled(!selectedLayer.locked);

            // Keeps the adapter's marked position equal to the spinner selection.
            blendModeAdapter.setSelectedPosition(blendModes.indexOf(selectedLayer.blendMode));
        }
    }

    /**
     * Opacity is cast to int, so 42.7 shows as 42; the seek bar listener updates the thumb and
     * label but sends no command.
     */
    private void updateOpacity(LayerInfo selectedLayer) {
        if (selectedLayer != null) {
            opacitySeekBar.setProgress((int) selectedLayer.opacity);
        }
    }

    /**
     * Gives one name per mode in the order of the list; every mode in the list needs a case here,
     * or the later names shift against blendModes positions.
     */
    private List<String> buildBlendModeNames(final List<BlendMode> blendModes) {
        final List<String> names = new ArrayList<>();
        for (final BlendMode blendMode : blendModes) {
            switch (blendMode) {
                case NONE:
                    names.add(getString(R.string.blendMode_none));
                    break;
                case NORMAL:
                    names.add(getString(R.string.blending_mode_normal));
                    break;
                case MULTIPLY:
                    names.add(getString(R.string.blending_mode_multiply));
                    break;
                case SCREEN:
                    names.add(getString(R.string.blending_mode_screen));
                    break;
                case OVERLAY:
                    names.add(getString(R.string.blending_mode_overlay));
                    break;
                case DARKEN:
                    names.add(getString(R.string.blending_mode_darken));
                    break;
                case LIGHTEN:
                    names.add(getString(R.string.blending_mode_lighten));
                    break;
                case COLOR_DODGE:
                    names.add(getString(R.string.blending_mode_color_dodge));
                    break;
                case COLOR_BURN:
                    names.add(getString(R.string.blending_mode_color_burn));
                    break;
                case SOFT_LIGHT:
                    names.add(getString(R.string.blending_mode_light));
                    break;
                case HARD_LIGHT:
                    names.add(getString(R.string.blending_mode_hard_light));
                    break;
                case DIFFERENCE:
                    names.add(getString(R.string.blending_mode_difference));
                    break;
                case EXCLUSION:
                    names.add(getString(R.string.blending_mode_exclusion));
                    break;
                case CLEAR:
                    names.add(getString(R.string.layers_clear));
                    break;
                case COPY:
                    names.add(getString(R.string.layers_copy));
                    break;
                case SRC_OVER:
                    names.add(getString(R.string.blendMode_src_over));
                    break;
                case SRC_IN:
                    names.add(getString(R.string.layers_source_in));
                    break;
                case SRC_OUT:
                    names.add(getString(R.string.layers_source_out));
                    break;
                case SRC_ATOP:
                    names.add(getString(R.string.layers_source_atop));
                    break;
                case DST_OVER:
                    names.add(getString(R.string.layers_destination_over));
                    break;
                case DST_IN:
                    names.add(getString(R.string.layers_destination_in));
                    break;
                case DST_OUT:
                    names.add(getString(R.string.layers_destination_out));
                    break;
                case DST_ATOP:
                    names.add(getString(R.string.layers_destination_atop));
                    break;
                case XOR:
                    names.add(getString(R.string.layers_xor));
                    break;
                case PLUS_DARKER:
                    names.add(getString(R.string.layers_plus_darker));
                    break;
                case PLUS_LIGHTER:
                    names.add(getString(R.string.layers_plus_lighter));
                    break;
            }
        }
        return names;
    }

    @Override
    public void onLayersChanged(final List<LayerInfo> layers,
                                final BackgroundLayerInfo background,
                                final LayerInfo selection) {
        // Selection must be non-null. The id is updated even with no view, so a view created later
        // or saved state uses the latest selection.
        targetLayerId = selection.id;

        // Only the enable, lock and blend-mode controls are refreshed here; opacity is set in
        // onViewCreated and onLayerRemoved.
        if (getView() != null && isAdded()) {
            final LayerInfo selectedLayer = findLayerById(layers, targetLayerId);
            updateControls(selectedLayer, layers.size(), 15);
        }
    }

    @Override
    public void onLayerAdded(LayerInfo layer) {
        // ignore
    }

    @Override
    public void onLayerRemoved(LayerInfo layer) {
        // Acts only when the removed layer is the one being followed, and takes the opacity from
        // the removed layer's info.
        if (getView() != null && isAdded() && layer.id.equals(targetLayerId)) {
            updateOpacity(layer);
        }
    }

    /**
     * Linear search by id that returns null when no layer matches, including a null layerId; each
     * layer's id must be non-null.
     */
    private static LayerInfo findLayerById(final List<LayerInfo> layers, final UUID layerId) {
        for (final LayerInfo layer : layers) {
            if (layer.id.equals(layerId)) {
                return layer;
            }
        }
        return null;
    }
}
