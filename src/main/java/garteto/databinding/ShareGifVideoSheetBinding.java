/*
 * Drives a share sheet row: the hidden value decides whether the video container shows, and a
 * click on the share button calls the handler's onSaveClick when a handler is set. Setters store
 * their value, set a dirty bit (1 for hidden, 2 for handler, 4 from invalidateAll) and request a
 * rebind; executeBindings takes and clears those bits under the lock and updates only what they
 * cover. The click listener is installed only when bit 4 is set and reads the handler at click
 * time, so a later setHandler needs no rewiring.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import garteto.brushpanel.SaveShareFragment;
import garteto.click.ClickListener;

public class ShareGifVideoSheetBinding extends ViewDataBinding implements ClickListener.ClickAction {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * One listener object built with this binding and the number 1; onItemClick does not look at
     * the position because only one button uses it.
     */
    private final OnClickListener clickCallback;
    private boolean hidden;
    private SaveShareFragment handler;
    private long mDirtyFlags = -1;
    public final LinearLayout shareGifButton;
    public final LinearLayout videoContainer;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ShareGifVideoSheetBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // No id table is given, so both slots are views found by tag: the container at 0 and the
        // share button at 1.
        Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.shareGifButton = (LinearLayout) bindings[1];
        this.shareGifButton.setTag(null);
        this.videoContainer = (LinearLayout) bindings[0];
        this.videoContainer.setTag(null);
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

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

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
        int videoContainerVISIBLEVISIBLEGONE = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        hidden = this.hidden;
        SaveShareFragment handler = this.handler;
        // Visibility depends only on hidden, so it is worked out when hidden changed (bit 1) or
        // everything was invalidated (bit 4); 1 | 4 gives the mask 5.
        if ((dirtyFlags & 5) != 0) {
            if ((dirtyFlags & 5) != 0) {
                if (hidden) {
                    dirtyFlags |= 16;
                } else {
                    dirtyFlags |= 8;
                }
            }
            // The container is gone while hidden is set.
            if (hidden) {
                // 8 is View.GONE and 0 is View.VISIBLE; for example setHidden(true) leaves flags
                // 1, 1 & 5 is nonzero, and the container goes GONE.
                videoContainerVISIBLEVISIBLEGONE = 8;
            } else {
                videoContainerVISIBLEVISIBLEGONE = 0;
            }
        }
        if ((dirtyFlags & 4) != 0) {
            OnClickListener onClickListener;
            LinearLayout linearLayout = this.shareGifButton;
            if (this.clickCallback != null) {
                onClickListener = this.clickCallback;
            } else {
                onClickListener = null;
            }
            linearLayout.setOnClickListener(onClickListener);
        }
        if ((dirtyFlags & 5) != 0) {
            this.videoContainer.setVisibility(videoContainerVISIBLEVISIBLEGONE);
        }
    }

    @Override
    public final void onItemClick(int position, View v) {
        boolean handlerJavaLangObjectNull;
        // Read at click time, so a click before setHandler, or after it is set to null, does
        // nothing.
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

    public static ShareGifVideoSheetBinding inflate(View view, DataBindingComponent bindingComponent) {
        if ("layout/share_gif_video_action_sheet_0".equals(view.getTag())) {
            return new ShareGifVideoSheetBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 4:
                // Unboxing a null Boolean here throws NullPointerException.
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
