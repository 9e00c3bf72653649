/*
 * Binds the compact color picker layout, where a card view is the root and the picker layout and
 * the three HSV bars are mapped from view ids. No expressions are bound here: the presenter is
 * only stored, and a binding pass does nothing but clear the pending bits.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.color_picker_lib.colorpicker.HueBarView;
import com.renlenex.color_picker_lib.colorpicker.SaturationBarView;
import com.renlenex.color_picker_lib.colorpicker.ValueBarView;
import garteto.brushpanel.HsvControlsFragment;

public class ColorPickerCompactBinding extends ColorPickerBaseBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final CardView mainCard;
    private long mDirtyFlags = -1;

    static {
        // Maps each view id to its slot in the five-entry array from mapBindings; slot 0 holds the
        // root card.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.color_picker, 1);
        sViewsWithIds.put(R.id.hue_bar, 2);
        sViewsWithIds.put(R.id.saturation_bar, 3);
        sViewsWithIds.put(R.id.value_bar, 4);
    }

    public ColorPickerCompactBinding(DataBindingComponent bindingComponent, View root) {
        // Chains through a private constructor because the super call needs the mapped views, so
        // mapBindings must run before it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ColorPickerCompactBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes null for cancelButton and confirmButton, since this layout maps no buttons, and 0
        // local fields, as nothing observable is bound.
        super(bindingComponent, root, 0, null, (LinearLayout) bindings[1], null, (HueBarView) bindings[2], (SaturationBarView) bindings[3], (ValueBarView) bindings[4]);
        this.mainCard = (CardView) bindings[0];
        this.mainCard.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Resets pending bits to bit 2, then calls requestRebind() outside the lock.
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

    @Override
    public void setPresenter(HsvControlsFragment HsvControlsFragment) {
        // No dirty bit is set and no rebind is requested, since no binding here reads the
        // presenter.
        this.mPresenter = HsvControlsFragment;
    }

    /**
     * Only clears pending bits. This layout has no bound expressions, so hasPendingBindings() is false after any
     * pass.
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 3 is the presenter; any other id returns false to say this binding does not hold that
        // variable.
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
