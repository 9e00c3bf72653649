/*
 * Binds the video preview fragment layout to its views and routes clicks to a VideoPreviewFragment
 * view model. The constructor maps six view slots, builds three ClickListener objects that call
 * back into onItemClick with ids 1 to 3, then invalidates so the first executeBindings attaches
 * them. The view model is looked up only when a click arrives, so setting it later needs no rebind
 * of the listeners. Dirty bit 0x2 means a full rebind and 0x1 means the view model changed.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hdsldjjf.hfskfs.R;
import garteto.click.ClickListener;
import garteto.brushpanel.VideoPreviewFragment;

public class VideoPreviewFragmentBinding extends ViewDataBinding implements ClickListener.ClickAction {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView controlsImage;
    public final ImageButton controlsButton;
    public final FrameLayout controlsLayout;
    public final ImageView placeHolderImage;
    public final TextureView previewTexture;
    public final RelativeLayout rootLayout;
    private VideoPreviewFragment viewModel;
    /**
     * Starts at -1, all bits set, until the constructor's invalidateAll replaces it with 0x2.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 3 to 5 come from view ids; slots 0 to 2 are not in this map and have their tags
        // cleared after mapping.
        sViewsWithIds.put(R.id.video_place_holder, 3);
        sViewsWithIds.put(R.id.video_preview, 4);
        sViewsWithIds.put(R.id.video_controls_anchor, 5);
    }

    public VideoPreviewFragmentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.controlsImage = (ImageView) bindings[1];
        this.controlsImage.setTag(null);
        this.controlsButton = (ImageButton) bindings[2];
        this.controlsButton.setTag(null);
        this.controlsLayout = (FrameLayout) bindings[5];
        this.placeHolderImage = (ImageView) bindings[3];
        this.previewTexture = (TextureView) bindings[4];
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        // These listener ids match the cases in onItemClick: 2 and 3 go to the controls image and
        // button, and 1 goes to the root.
        this.backClickListener = new ClickListener(this, 2);
        this.doneClickListener = new ClickListener(this, 3);
        this.rootClickListener = new ClickListener(this, 1);
        // invalidate all dirty flags
        this.invalidateAll();
    }

    final private View.OnClickListener backClickListener;
    final private View.OnClickListener doneClickListener;
    final private View.OnClickListener rootClickListener;

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x2L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    public void setViewModel(VideoPreviewFragment viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // OR keeps a pending 0x2 full rebind from being lost when the view model is set before
            // the first bind.
            this.dirtyFlags |= 0x1L;
        }
        // Notifies with id 3, the same id that setVariable accepts for the view model.
        this.notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        VideoPreviewFragment viewModel = this.viewModel;
        // Listeners are attached only on a full rebind. A view model change alone, bit 0x1, leaves
        // them as they are, since they read the current view model at click time.
        if ((dirtyFlags & 0x2) != 0) {
            this.controlsImage.setOnClickListener(this.backClickListener);
            this.controlsButton.setOnClickListener(this.doneClickListener);
            this.rootLayout.setOnClickListener(this.rootClickListener);
        }
    }

    // sourceId: 1 = root layout, 2 = controls image, 3 = controls button
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        // Each case copies viewModel once and ignores the click when it is null, so clicks before
        // setViewModel do nothing.
        switch (sourceId) {
            case 1: {
                // localize variables for thread safety
                VideoPreviewFragment viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;
                viewModelJavaLangObjectNull = (viewModel) == (null);
                if (!viewModelJavaLangObjectNull) {
                    viewModel.toggleControls();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                VideoPreviewFragment viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;
                viewModelJavaLangObjectNull = (viewModel) == (null);
                if (!viewModelJavaLangObjectNull) {
                    viewModel.onPlayClick();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                VideoPreviewFragment viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;
                viewModelJavaLangObjectNull = (viewModel) == (null);
                if (!viewModelJavaLangObjectNull) {
                    viewModel.showExportSettings();
                }
                break;
            }
        }
    }

    public static VideoPreviewFragmentBinding inflate(View view, DataBindingComponent bindingComponent) {
        // Throws a RuntimeException unless the view's tag is the exact layout tag string, so only
        // a view from this layout is accepted.
        if (!"layout/fragment_video_preview_0".equals(view.getTag())) throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        return new VideoPreviewFragmentBinding(bindingComponent, view);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 3:
                setViewModel((VideoPreviewFragment) variable);
                return true;
        }
        // Any other id returns false without touching the view model.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
