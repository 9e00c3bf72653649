/*
 * Binds the save-and-share layout and the preview layout included inside its card, driven by two
 * variables: a media type string and a presenter. A pass turns the media type into the action
 * icon, two texts, and the visibility of the action button and container. It then hands both
 * variables down to the included preview binding and runs that binding's pending work. Three click
 * listeners route back, action button and action container clicks to the presenter. Dirty bits are
 * 2 for the media type, 4 for the presenter and 8 for a full pass.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import garteto.brushpanel.SaveShareFragment;
import garteto.click.ClickListener;

public class SaveAndShareBinding extends ViewDataBinding implements ClickListener.ClickAction {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final View.OnClickListener mCallback3;
    private final View.OnClickListener mCallback2;
    private final View.OnClickListener mCallback1;
    public final ImageButton backButton;
    public final ImageButton actionButton;
    private long mDirtyFlags = -1;
    public final LinearLayout topPanel;
    public final FrameLayout rootLayout;
    public final SaveAndSharePreviewBinding sharePreview;
    public final FrameLayout exportContainer;
    public final FrameLayout actionContainer;
    public final CardView mainCard;
    private String mMediaType;
    private SaveShareFragment mPresenter;
    public final TextView shareLabel;

    static {
        // Nine view slots; the view in slot 3, the card, includes the save_and_share_preview
        // layout, whose binding lands in slot 6.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(3, new String[]{"save_and_share_preview"}, new int[]{6}, new int[]{R.layout.save_and_share_preview});
        sViewsWithIds = new SparseIntArray();
        // Only the top panel and export container are found by id, in slots 7 and 8.
        sViewsWithIds.put(R.id.top_panel, 7);
        sViewsWithIds.put(R.id.export_container, 8);
    }

    public SaveAndShareBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.backButton = (ImageButton) bindings[1];
        this.backButton.setTag(null);
        this.actionButton = (ImageButton) bindings[2];
        this.actionButton.setTag(null);
        this.shareLabel = (TextView) bindings[5];
        this.shareLabel.setTag(null);
        this.actionContainer = (FrameLayout) bindings[4];
        this.actionContainer.setTag(null);
        this.exportContainer = (FrameLayout) bindings[8];
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        SaveAndSharePreviewBinding saveAndSharePreview = (SaveAndSharePreviewBinding) bindings[6];
        this.sharePreview = saveAndSharePreview;
        // Marks the included preview binding as contained by this one, so its rebinds are driven
        // from this binding's passes.
        setContainedBinding(this.sharePreview);
        this.mainCard = (CardView) bindings[3];
        this.mainCard.setTag(null);
        this.topPanel = (LinearLayout) bindings[7];
        setRootTag(root);
        this.mCallback3 = new ClickListener(this, 3);
        this.mCallback2 = new ClickListener(this, 2);
        this.mCallback1 = new ClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Invalidates the preview binding too, so both do a full pass; the preview's own work
            // runs from executeBindingsOn() at the end of this binding's pass.
            this.mDirtyFlags = 8;
        }
        this.sharePreview.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending work in either this binding or the included preview counts; the lock covers only
        // this binding's own flags.
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.sharePreview.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Compared case-insensitively against "image" and "mpg" in executeBindings() and onItemClick. Any other
     * value, or null, matches neither.
     */
    public void setMediaType(String mediaType) {
        this.mMediaType = mediaType;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    public void setPresenter(SaveShareFragment SaveShareFragment) {
        this.mPresenter = SaveShareFragment;
        synchronized (this) {
            // Bit 4 alone only reaches the preview's presenter under mask 12 in executeBindings();
            // the icon, texts and visibility do not change.
            this.mDirtyFlags |= 4;
        }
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
        // The fields are read once after the flags are taken, so a setter call during the pass
        // sets new bits for a later pass.
        String mimeImageStack = this.mMediaType;
        Drawable pickerRunningValue = null;
        String runningValue = null;
        String actionWord = null;
        SaveShareFragment SaveAndShareFragment8 = this.mPresenter;
        int runningValue2 = 0;
        // Mask 10 (8|2) means a full pass or a new media type, so a presenter change alone leaves
        // these views as they were.
        if ((10 & dirtyFlags) != 0) {
            boolean mimeCameraVideoGifStack;
            boolean mimeVideoStack;
            if (mimeImageStack != null) {
                mimeCameraVideoGifStack = mimeImageStack.equalsIgnoreCase("image");
                mimeVideoStack = mimeImageStack.equalsIgnoreCase("mpg");
            } else {
                mimeVideoStack = false;
                mimeCameraVideoGifStack = false;
            }
            if ((10 & dirtyFlags) != 0) {
                if (mimeCameraVideoGifStack) {
                    dirtyFlags = 128 | (32 | dirtyFlags);
                } else {
                    dirtyFlags = 64 | (16 | dirtyFlags);
                }
            }
            if ((10 & dirtyFlags) != 0) {
                if (mimeVideoStack) {
                    dirtyFlags |= 512;
                } else {
                    dirtyFlags |= 256;
                }
            }
            // "image" gets the next icon, share word and continue label. Every other type gets the
            // close icon, close word and share label.
            pickerRunningValue = mimeCameraVideoGifStack ? getDrawableFromResource(this.actionButton, R.drawable.ic_menu_next) : getDrawableFromResource(this.actionButton, R.drawable.ic_menu_close_blue);
            runningValue = mimeCameraVideoGifStack ? this.shareLabel.getResources().getString(R.string.share_continue_with_renlenex)
                    : this.shareLabel.getResources().getString(R.string.share_to_renlenex);
            actionWord = this.shareLabel.getResources().getString(mimeCameraVideoGifStack ? R.string.gen_share : R.string.tool_close);
            // Example: "MPG" gives 8, View.GONE, which hides both the action button and the action
            // container. "image", null or any other value gives 0, View.VISIBLE.
            if (mimeVideoStack) {
                runningValue2 = 8;
            } else {
                runningValue2 = 0;
            }
        }
        // Listeners are attached on the full-pass bit only; each click reads the presenter and
        // media type when it happens.
        if ((8 & dirtyFlags) != 0) {
            this.backButton.setOnClickListener(this.mCallback1);
            this.actionButton.setOnClickListener(this.mCallback2);
            this.actionContainer.setOnClickListener(this.mCallback3);
        }
        if ((10 & dirtyFlags) != 0) {
            ImageViewBindingAdapter.setImageDrawable(this.actionButton, pickerRunningValue);
            // The action word view has no field, so it is looked up under the root on each such
            // pass.
            TextViewBindingAdapter.setText((TextView) this.rootLayout.findViewById(R.id.action_word), actionWord);
            this.actionButton.setVisibility(runningValue2);
            TextViewBindingAdapter.setText(this.shareLabel, runningValue);
            this.actionContainer.setVisibility(runningValue2);
            // The preview gets the same media type, so both bindings read one value.
            this.sharePreview.setMediaType(mimeImageStack);
        }
        // Mask 12 (8|4) passes the presenter down on a full pass or a presenter change, even when
        // it is null.
        if ((12 & dirtyFlags) != 0) {
            this.sharePreview.setPresenter(SaveAndShareFragment8);
        }
        // Runs the preview's pending bindings now, after its variables were set above, so it is
        // bound in the same pass.
        executeBindingsOn(this.sharePreview);
    }

    @Override
    public final void onItemClick(int flag, View view) {
        // Flag 1 is the back button, 2 the action button and 3 the action container. Each case
        // returns without a call when the presenter is null. Cases 2 and 3 also return without a
        // call when the media type is null.
        boolean flag2 = true;
        switch (flag) {
            case 1:
                SaveShareFragment SaveAndShareFragment8 = this.mPresenter;
                if (SaveAndShareFragment8 != null) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                if (flag2) {
                    SaveAndShareFragment8.goBack();
                    return;
                }
                return;
            case 2:
                SaveShareFragment SaveAndShareFragment6 = this.mPresenter;
                String mediaType6 = this.mMediaType;
                boolean flag6 = mediaType6 != null ? true : false;
                if (flag6) {
                    // Action button: "image" shares the image; any other non-null type calls
                    // finishSaving().
                    if (mediaType6.equalsIgnoreCase("image")) {
                        if (SaveAndShareFragment6 != null) {
                            flag2 = true;
                        } else {
                            flag2 = false;
                        }
                        if (flag2) {
                            SaveAndShareFragment6.shareImage();
                            return;
                        }
                        return;
                    }
                    if (SaveAndShareFragment6 != null) {
                        flag2 = true;
                    } else {
                        flag2 = false;
                    }
                    if (flag2) {
                        SaveAndShareFragment6.finishSaving();
                        return;
                    }
                    return;
                }
                return;
            case 3:
                SaveShareFragment SaveShareFragment = this.mPresenter;
                String mediaType = this.mMediaType;
                boolean flag3 = mediaType != null ? true : false;
                if (!flag3) {
                    return;
                }
                // Action container: "image" saves the file; any other non-null type shares the
                // image instead.
                if (mediaType.equalsIgnoreCase("image")) {
                    if (SaveShareFragment != null) {
                        flag2 = true;
                    } else {
                        flag2 = false;
                    }
                    if (flag2) {
                        SaveShareFragment.saveFile();
                        return;
                    }
                    return;
                }
                if (SaveShareFragment != null) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                if (flag2) {
                    SaveShareFragment.shareImage();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static SaveAndShareBinding bind(View view, DataBindingComponent bindingComponent) {
        // Any root tag other than this exact string, including null, throws a RuntimeException
        // that names the tag found.
        if ("layout/fragment_save_and_share_0".equals(view.getTag())) {
            return new SaveAndShareBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids 7 and 3 match the property ids the media type and presenter setters notify with; any
        // other id returns false.
        switch (variableId) {
            case 7:
                setMediaType((String) variable);
                return true;
            case 3:
                setPresenter((SaveShareFragment) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
