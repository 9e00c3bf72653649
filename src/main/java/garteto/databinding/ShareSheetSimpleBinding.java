/*
 * Binds the reduced share sheet, whose layout has only the options container and one export
 * button, so every other view field of the base stays null. A click on that button calls the
 * handler's onSaveClick when a handler is set, and hidden sets the container's visibility. Setters
 * mark dirty bits 1 (hidden), 2 (handler) or 4 (invalidateAll) and request a rebind;
 * executeBindings clears them under the lock, installs the listener only on bit 4 and updates
 * visibility on bit 1 or 4.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import garteto.brushpanel.SaveShareFragment;
import garteto.click.ClickListener;

public class ShareSheetSimpleBinding extends ShareSheetBinding implements ClickListener.ClickAction {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final OnClickListener clickCallback;
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ShareSheetSimpleBinding(DataBindingComponent bindingComponent, View root) {
        // No id table, so the two slots are views found by tag: the options layout at 0 and the
        // button at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ShareSheetSimpleBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Nulls fill the gallery, export-video, image and label parameters because this layout has
        // none of them; code reading those base fields must handle null.
        super(bindingComponent, root, 0, null, null, (View) bindings[1], null, null, null, (LinearLayout) bindings[0], null);
        this.exportGifButton.setTag(null);
        this.optionsLayout.setTag(null);
        setRootTag(root);
        this.clickCallback = new ClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setHandler(SaveShareFragment handler) {
        this.handler = handler;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        boolean hidden;
        long dirtyFlags;
        int optionsLayoutVISIBLEVISIBLEGONE = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        hidden = this.hidden;
        SaveShareFragment handler = this.handler;
        if ((dirtyFlags & 5) != 0) {
            if ((dirtyFlags & 5) != 0) {
                if (hidden) {
                    dirtyFlags |= 16;
                } else {
                    dirtyFlags |= 8;
                }
            }
            // hidden true maps to 0 (View.VISIBLE) and false to 8 (View.GONE), the same mapping as
            // the full sheet.
            if (hidden) {
                optionsLayoutVISIBLEVISIBLEGONE = 0;
            } else {
                optionsLayoutVISIBLEVISIBLEGONE = 8;
            }
        }
        if ((dirtyFlags & 4) != 0) {
            OnClickListener onClickListener;
            // The base stores the button as a View; this layout has a LinearLayout there, so the
            // cast throws if the layout changes that type.
            LinearLayout linearLayout = (LinearLayout) this.exportGifButton;
            if (this.clickCallback != null) {
                onClickListener = this.clickCallback;
            } else {
                onClickListener = null;
            }
            linearLayout.setOnClickListener(onClickListener);
        }
        if ((dirtyFlags & 5) != 0) {
            this.optionsLayout.setVisibility(optionsLayoutVISIBLEVISIBLEGONE);
        }
    }

    @Override
    public final void onItemClick(int position, View v) {
        boolean handlerJavaLangObjectNull;
        // The handler is read when the click happens, so a click before setHandler does nothing.
        SaveShareFragment handler = this.handler;
        if (handler != null) {
            handlerJavaLangObjectNull = true;
        } else {
            handlerJavaLangObjectNull = false;
        }
        if (handlerJavaLangObjectNull) {
            handler.onSaveClick();
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 4:
                // A null Boolean passed here fails on unboxing with NullPointerException.
                setHidden((Boolean) variable);
                return true;
            case 3:
                setHandler((SaveShareFragment) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
