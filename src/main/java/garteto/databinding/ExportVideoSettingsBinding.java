/*
 * Binds the video export settings layout to an ExportVideoSettingsDialog view model. The reset and
 * apply buttons, a resolution spinner, a length spinner and a speed seek bar all report to that
 * model. setViewModel stores the model and sets bit 1. executeBindings then wraps the model in
 * three reusable listener objects and installs them through the data binding adapters, while the
 * button click listeners are attached only on the full-rebind bit. bind checks the root's layout
 * tag before it builds the binding.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import android.databinding.adapters.SeekBarBindingAdapter;
import android.databinding.adapters.AdapterViewBindingAdapter;
import garteto.canvas2.ExportVideoSettingsDialog;
import garteto.click.ClickListener;

public class ExportVideoSettingsBinding extends ViewDataBinding implements ClickListener.ClickAction {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Assigns slots 6 to 10 of the bindings array by view id. Slots 1 to 5 come from binding tags,
     * and slot 0 is the root panel.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final TextView customDurationValue;
    public final TextView durationLabel;
    // Bit 1: view model changed, bit 2: full rebind requested.
    private long dirtyFlags = -1;
    /**
     * Each of the three listener wrappers is created on the first pass that has a model and reused
     * afterwards; only its target model is replaced.
     */
    private LengthSpinnerListener lengthListener;
    public final TextView lengthLabel;
    public final Spinner lengthSpinner;
    private final View.OnClickListener mboundView1;
    private final View.OnClickListener mboundView2;
    public final Button resetButton;
    public final Button applyButton;
    private final FrameLayout rootPanel;
    private ResolutionSpinnerListener spinnerListener;
    private SpeedSeekBarListener seekBarListener;
    public final SeekBar speedSeekBar;
    public final RelativeLayout speedPanel;
    public final Spinner resolutionSpinner;
    public final TextView resolutionLabel;
    private ExportVideoSettingsDialog viewModel;

    static {
        sViewsWithIds.put(R.id.spinner_resolution_text, 6);
        sViewsWithIds.put(R.id.spinner_length_text, 7);
        sViewsWithIds.put(R.id.speed_panel, 8);
        sViewsWithIds.put(R.id.duration, 9);
        sViewsWithIds.put(R.id.custom_duration_value, 10);
    }

    /**
     * Forwards spinner selections to onDurationSelected of the current model.
     */
    public static class LengthSpinnerListener implements AdapterViewBindingAdapter.OnItemSelected {
        private ExportVideoSettingsDialog value;

        /**
         * Returns itself only for a non-null model, so a null model yields no listener at all.
         */
        public LengthSpinnerListener setValue(ExportVideoSettingsDialog value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onItemSelected(AdapterView adapterView, View view, int selectedIndex, long selectedId) {
            // Expects a model to be present; the binding installs this wrapper only after setValue
            // has received a non-null model.
            this.value.onDurationSelected(adapterView, view, selectedIndex, selectedId);
        }
    }

    /**
     * Follows the same pattern as LengthSpinnerListener but forwards to onResolutionSelected.
     */
    public static class ResolutionSpinnerListener implements AdapterViewBindingAdapter.OnItemSelected {
        private ExportVideoSettingsDialog value;

        public ResolutionSpinnerListener setValue(ExportVideoSettingsDialog value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onItemSelected(AdapterView adapterView, View view, int selectedIndex, long selectedId) {
            this.value.onResolutionSelected(adapterView, view, selectedIndex, selectedId);
        }
    }

    /**
     * Forwards every progress change, together with the fromUser flag, to onSeekChanged.
     */
    public static class SpeedSeekBarListener implements SeekBarBindingAdapter.OnProgressChanged {
        private ExportVideoSettingsDialog value;

        public SpeedSeekBarListener setValue(ExportVideoSettingsDialog value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            this.value.onSeekChanged(seekBar, progress, fromUser);
        }
    }

    public ExportVideoSettingsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills an 11-slot array from the view tree, using the binding tags and sViewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.resetButton = (Button) bindings[4];
        // Each tagged view has its binding tag cleared once it is mapped; views found only by id
        // keep their tags.
        this.resetButton.setTag(null);
        this.applyButton = (Button) bindings[5];
        this.applyButton.setTag(null);
        this.customDurationValue = (TextView) bindings[10];
        this.durationLabel = (TextView) bindings[9];
        this.rootPanel = (FrameLayout) bindings[0];
        this.rootPanel.setTag(null);
        this.speedSeekBar = (SeekBar) bindings[3];
        this.speedSeekBar.setTag(null);
        this.speedPanel = (RelativeLayout) bindings[8];
        this.resolutionSpinner = (Spinner) bindings[2];
        this.resolutionSpinner.setTag(null);
        this.lengthLabel = (TextView) bindings[7];
        this.lengthSpinner = (Spinner) bindings[1];
        this.lengthSpinner.setTag(null);
        this.resolutionLabel = (TextView) bindings[6];
        setRootTag(root);
        this.mboundView2 = new ClickListener(this, 2);
        this.mboundView1 = new ClickListener(this, 1);
        // Bit 2 makes the first pass attach the button listeners. Through the mask 3, it also
        // installs the spinner and seek bar listeners, which are null until a model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        boolean z = true;
        synchronized (this) {
            if (this.dirtyFlags == 0) {
                z = false;
            }
        }
        return z;
    }

    /**
     * After this call, bit 1 on its own makes executeBindings reinstall the three listeners for
     * the new model while leaving the buttons untouched.
     */
    public void setViewModel(ExportVideoSettingsDialog viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ExportVideoSettingsDialog viewModel = this.viewModel;
        SpeedSeekBarListener speedSeekBarListener = null;
        ResolutionSpinnerListener resolutionSpinnerListener = null;
        LengthSpinnerListener lengthSpinnerListener = null;
        // Mask 3 matches either bit. With no model, the three locals stay null. For example, flags
        // of 1 after setViewModel(model) enter here and reach the adapter block below without
        // rewiring the buttons.
        if ((dirtyFlags & 3) != 0 && viewModel != null) {
            ResolutionSpinnerListener resolutionSpinnerListener2;
            if (this.spinnerListener == null) {
                resolutionSpinnerListener2 = new ResolutionSpinnerListener();
                this.spinnerListener = resolutionSpinnerListener2;
            } else {
                resolutionSpinnerListener2 = this.spinnerListener;
            }
            // setValue returns the wrapper, which now points at this model.
            resolutionSpinnerListener = resolutionSpinnerListener2.setValue(viewModel);
            LengthSpinnerListener lengthSpinnerListener2;
            if (this.lengthListener == null) {
                lengthSpinnerListener2 = new LengthSpinnerListener();
                this.lengthListener = lengthSpinnerListener2;
            } else {
                lengthSpinnerListener2 = this.lengthListener;
            }
            lengthSpinnerListener = lengthSpinnerListener2.setValue(viewModel);
            SpeedSeekBarListener speedSeekBarListener2;
            if (this.seekBarListener == null) {
                speedSeekBarListener2 = new SpeedSeekBarListener();
                this.seekBarListener = speedSeekBarListener2;
            } else {
                speedSeekBarListener2 = this.seekBarListener;
            }
            speedSeekBarListener = speedSeekBarListener2.setValue(viewModel);
        }
        // The button click listeners depend on no variable, so only the full-rebind bit attaches
        // them.
        if ((dirtyFlags & 2) != 0) {
            this.resetButton.setOnClickListener(this.mboundView1);
            this.applyButton.setOnClickListener(this.mboundView2);
        }
        if ((dirtyFlags & 3) != 0) {
            // Only the progress-changed callback is supplied; the start, stop and
            // attribute-changed slots are null. Passing null listeners, as happens when no model
            // is set, makes the adapters remove their listeners.
            SeekBarBindingAdapter.setOnSeekBarChangeListener(this.speedSeekBar, null, null, speedSeekBarListener, null);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.resolutionSpinner, resolutionSpinnerListener, null, null);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.lengthSpinner, lengthSpinnerListener, null, null);
        }
    }

    // Dispatches clicks by the id given to each ClickListener.
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        switch (sourceId) {
            case 1: {
                ExportVideoSettingsDialog viewModel = this.viewModel;
                if (viewModel != null) {
                    // Ignored while no model is set; the apply case below follows the same rule.
                    viewModel.revertSelection();
                }
                return;
            }
            case 2: {
                ExportVideoSettingsDialog viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.applySelection();
                }
                return;
            }
            default:
                return;
        }
    }

    public static ExportVideoSettingsBinding bind(View view, DataBindingComponent bindingComponent) {
        // Accepts only a root whose tag is "layout/export_video_settings_0". Any other tag,
        // including null, ends in a RuntimeException that names the tag.
        if ("layout/export_video_settings_0".equals(view.getTag())) {
            return new ExportVideoSettingsBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 3:
                // Id 3 matches the id passed to notifyPropertyChanged in setViewModel.
                setViewModel((ExportVideoSettingsDialog) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change never causes a rebind.
        return false;
    }
}
