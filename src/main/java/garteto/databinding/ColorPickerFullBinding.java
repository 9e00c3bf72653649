/*
 * Binds the full color picker layout, whose root is a linear layout holding cancel and confirm
 * buttons along with the picker layout and its three HSV bars. Two click listeners built with ids
 * 1 and 2 call back into onItemClick, which sends the cancel button to the presenter's undo and
 * the confirm button to its redo. The listeners are attached only on a full pass, set by
 * invalidateAll(). The presenter is read at click time, so clicks made before one is set do
 * nothing.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.color_picker_lib.colorpicker.HueBarView;
import com.renlenex.color_picker_lib.colorpicker.SaturationBarView;
import com.renlenex.color_picker_lib.colorpicker.ValueBarView;
import garteto.brushpanel.HsvControlsFragment;
import garteto.click.ClickListener;

public class ColorPickerFullBinding extends ColorPickerBaseBinding implements ClickListener.ClickAction {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout colorPickerRoot;
    private final View.OnClickListener mCallback2;
    /**
     * Starts with every bit set; the constructor's invalidateAll() replaces it with 2 before any
     * pass runs.
     */
    private long mDirtyFlags = -1;
    private final View.OnClickListener mCallback1;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 3 to 6 come from view ids; slot 0 is the root and slots 1 and 2 are the cancel and
        // confirm buttons.
        sViewsWithIds.put(R.id.color_picker, 3);
        sViewsWithIds.put(R.id.hue_bar, 4);
        sViewsWithIds.put(R.id.saturation_bar, 5);
        sViewsWithIds.put(R.id.value_bar, 6);
    }

    public ColorPickerFullBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private ColorPickerFullBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageButton) bindings[1], (LinearLayout) bindings[3], (ImageButton) bindings[2], (HueBarView) bindings[4], (SaturationBarView) bindings[5], (ValueBarView) bindings[6]);
        this.cancelButton.setTag(null);
        this.confirmButton.setTag(null);
        this.colorPickerRoot = (LinearLayout) bindings[0];
        this.colorPickerRoot.setTag(null);
        setRootTag(root);
        // The id given to each listener is the flag onItemClick receives: 1 for cancel and 2 for
        // confirm, matching how executeBindings() attaches them.
        this.mCallback2 = new ClickListener(this, 2);
        this.mCallback1 = new ClickListener(this, 1);
        invalidateAll();
    }

    /**
     * Resets pending bits to the full-pass bit 2, then calls requestRebind() outside the lock.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Sets bit 1, but executeBindings() binds only on bit 2. Clicks still reach the new presenter because
     * onItemClick reads mPresenter at click time.
     */
    @Override
    public void setPresenter(HsvControlsFragment HsvControlsFragment) {
        this.mPresenter = HsvControlsFragment;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        // Property id 3 is the same id setVariable() routes to this setter.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        HsvControlsFragment presenter = this.mPresenter;
        // Bit 2 is set only by invalidateAll(), so a presenter change alone does not reattach the
        // listeners; they stay from the first full pass.
        if ((2 & dirtyFlags) != 0) {
            this.cancelButton.setOnClickListener(this.mCallback1);
            this.confirmButton.setOnClickListener(this.mCallback2);
        }
    }

    @Override
    public final void onItemClick(int flag, View view) {
        // A null presenter makes both cases return without a call; any flag other than 1 or 2 is
        // ignored.
        boolean flag3 = true;
        switch (flag) {
            case 1:
                HsvControlsFragment colorFragment1 = this.mPresenter;
                if (colorFragment1 != null) {
                    flag3 = true;
                } else {
                    flag3 = false;
                }
                if (flag3) {
                    colorFragment1.undo();
                    return;
                }
                return;
            case 2:
                HsvControlsFragment colorFragment = this.mPresenter;
                if (colorFragment != null) {
                    flag3 = true;
                } else {
                    flag3 = false;
                }
                if (flag3) {
                    colorFragment.redo();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 3 is handled; others return false so the caller knows the variable is not part
        // of this layout.
        switch (variableId) {
            case 3:
                setPresenter((HsvControlsFragment) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
