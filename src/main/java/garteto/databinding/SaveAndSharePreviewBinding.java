package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hdsldjjf.hfskfs.R;

import garteto.brushpanel.SaveShareFragment;

/**
 * Binding for the save-and-share preview included in the save-and-share layout: the image the
 * screen loads the result into and the video preview's container, with the media type and
 * presenter handed down to it. "mpg" shows the video, any other type the image. Dirty bits:
 * 1 media type, 2 presenter, 4 full pass.
 */
public class SaveAndSharePreviewBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds;
    public final ImageView image;
    public final FrameLayout videoPreviewFragmentContainer;
    private long mDirtyFlags = -1;
    private String mMediaType;
    private SaveShareFragment mPresenter;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.image, 1);
        sViewsWithIds.put(R.id.video_preview_fragment_container, 2);
    }

    public SaveAndSharePreviewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 3, null, sViewsWithIds);
        ((View) bindings[0]).setTag(null);
        this.image = (ImageView) bindings[1];
        this.videoPreviewFragmentContainer = (FrameLayout) bindings[2];
        setRootTag(root);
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
            return this.mDirtyFlags != 0;
        }
    }

    public void setMediaType(String mediaType) {
        this.mMediaType = mediaType;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    public void setPresenter(SaveShareFragment presenter) {
        this.mPresenter = presenter;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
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

    /** The screen loads the image and the video itself; the media type picks which one shows. */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        if ((5 & dirtyFlags) != 0) {
            boolean video = this.mMediaType != null && this.mMediaType.equalsIgnoreCase("mpg");
            this.image.setVisibility(video ? View.GONE : View.VISIBLE);
            this.videoPreviewFragmentContainer.setVisibility(video ? View.VISIBLE : View.GONE);
        }
    }
}
