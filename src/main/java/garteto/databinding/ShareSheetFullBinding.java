/*
 * Binds the full share sheet, where the gallery, export-video and export-GIF buttons each get
 * their own click listener numbered 1, 2 and 3, and onItemClick sends those numbers to
 * onSaveClick, exportVideo and exportGif on the handler. The hidden value sets the options
 * layout's visibility. Setters record dirty bits (1 for hidden, 2 for handler, 4 from
 * invalidateAll) and request a rebind; executeBindings clears the bits under the lock and redoes
 * only the affected work. Listeners are installed on bit 4 alone and read the handler at click
 * time, so swapping the handler needs no rewiring.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import garteto.brushpanel.SaveShareFragment;
import garteto.click.ClickListener;

public class ShareSheetFullBinding extends ShareSheetBinding implements ClickListener.ClickAction {
    private static final IncludedLayouts sIncludes;
    /**
     * Maps the image and label ids to slots 4 to 7; slots 0 to 3 are the options layout and the
     * three buttons, found by tag.
     */
    private static final SparseIntArray sViewsWithIds;
    private final OnClickListener exportGifClick;
    private final OnClickListener exportVideoClick;
    private final OnClickListener galleryClick;
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.gallery_image, 4);
        sViewsWithIds.put(R.id.export_video_image, 5);
        sViewsWithIds.put(R.id.export_gif_image, 6);
        sViewsWithIds.put(R.id.textView2, 7);
    }

    public ShareSheetFullBinding(DataBindingComponent bindingComponent, View root) {
        // The array is built inside this(...) because the base constructor needs the mapped views
        // and Java allows nothing before that call.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private ShareSheetFullBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order and parameter order differ: slot 3 is the gallery button, 2 export video, 1
        // export GIF, then images 6, 5, 4 and label 7, so any change to the layout's slots means
        // rechecking this line.
        super(bindingComponent, root, 0, (RelativeLayout) bindings[3], (RelativeLayout) bindings[2], (View) bindings[1], (ImageView) bindings[6], (ImageView) bindings[5], (ImageView) bindings[4], (LinearLayout) bindings[0], (TextView) bindings[7]);
        this.galleryButton.setTag(null);
        this.exportVideoButton.setTag(null);
        this.exportGifButton.setTag(null);
        this.optionsLayout.setTag(null);
        setRootTag(root);
        this.galleryClick = new ClickListener(this, 1);
        this.exportVideoClick = new ClickListener(this, 2);
        this.exportGifClick = new ClickListener(this, 3);
        // Runs last so the first rebind sees every listener field set and bit 4 raised.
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
        // Mask 5 covers a hidden change (1) and a full invalidation (4), the only cases in which
        // visibility is recomputed.
        if ((dirtyFlags & 5) != 0) {
            if ((dirtyFlags & 5) != 0) {
                if (hidden) {
                    dirtyFlags |= 16;
                } else {
                    dirtyFlags |= 8;
                }
            }
            if (hidden) {
                // Here hidden true gives 0 (View.VISIBLE) and false gives 8 (View.GONE); for
                // example a fresh binding with hidden false and flags 4 ends with the options
                // layout GONE.
                optionsLayoutVISIBLEVISIBLEGONE = 0;
            } else {
                optionsLayoutVISIBLEVISIBLEGONE = 8;
            }
        }
        if ((dirtyFlags & 4) != 0) {
            OnClickListener onClickListener;
            RelativeLayout relativeLayout = this.galleryButton;
            if (this.galleryClick != null) {
                onClickListener = this.galleryClick;
            } else {
                onClickListener = null;
            }
            relativeLayout.setOnClickListener(onClickListener);
            relativeLayout = this.exportVideoButton;
            if (this.exportVideoClick != null) {
                onClickListener = this.exportVideoClick;
            } else {
                onClickListener = null;
            }
            relativeLayout.setOnClickListener(onClickListener);
            // The cast assumes the layout's export-GIF view is a RelativeLayout; another type
            // there throws ClassCastException on the first rebind.
            relativeLayout = (RelativeLayout) this.exportGifButton;
            if (this.exportGifClick != null) {
                onClickListener = this.exportGifClick;
            } else {
                onClickListener = null;
            }
            relativeLayout.setOnClickListener(onClickListener);
        }
        if ((dirtyFlags & 5) != 0) {
            this.optionsLayout.setVisibility(optionsLayoutVISIBLEVISIBLEGONE);
        }
    }

    @Override
    public final void onItemClick(int position, View v) {
        boolean handlerJavaLangObjectNull;
        // Positions match the numbers given to the three ClickListener objects; each case does
        // nothing when no handler is set, and any other position is ignored.
        switch (position) {
            case 1: {
                SaveShareFragment handler = this.handler;
                if (handler != null) {
                    handlerJavaLangObjectNull = true;
                } else {
                    handlerJavaLangObjectNull = false;
                }
                if (handlerJavaLangObjectNull) {
                    handler.onSaveClick();
                    return;
                }
                return;
            }
            case 2: {
                SaveShareFragment handler = this.handler;
                if (handler != null) {
                    handlerJavaLangObjectNull = true;
                } else {
                    handlerJavaLangObjectNull = false;
                }
                if (handlerJavaLangObjectNull) {
                    handler.exportVideo();
                    return;
                }
                return;
            }
            case 3: {
                SaveShareFragment handler = this.handler;
                if (handler != null) {
                    handlerJavaLangObjectNull = true;
                } else {
                    handlerJavaLangObjectNull = false;
                }
                if (handlerJavaLangObjectNull) {
                    handler.exportGif();
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 4:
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
