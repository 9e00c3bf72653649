/*
 * Binds the GIF export layout to a presenter: the cancel button calls onBackClicked, the share
 * button calls exportWithPermission, and changes to the speed seek bar reach updateSpeed. Setting
 * the presenter marks bit 1 and invalidateAll() marks bit 2. executeBindings() attaches the click
 * listeners only on bit 2 but rebuilds the seek bar listener on either bit. One SeekBarListener is
 * created the first time a presenter is bound and reused afterwards, with its presenter swapped on
 * each pass. bind() builds the binding only when the root view carries the tag expected for this
 * layout.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import android.databinding.adapters.SeekBarBindingAdapter;
import garteto.brushpanel.GifExportFragment;
import garteto.click.ClickListener;

public class ExportGifBinding extends ViewDataBinding implements ClickListener.ClickAction {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    public final ImageButton cancelButton;
    private long mDirtyFlags = -1;
    private GifExportFragment mPresenter;
    /**
     * Created lazily in executeBindings() and kept for the life of the binding, so later passes
     * reuse it rather than allocate a new one.
     */
    private SeekBarListener mProgressListener;
    public final ImageButton shareButton;
    public final ImageView gifPreview;
    private final FrameLayout rootLayout;
    private final View.OnClickListener mCallback1;
    public final TextView speedLabel;
    public final SeekBar speedSeekBar;
    private final View.OnClickListener mCallback2;
    public final TextView speedValue;
    public final RelativeLayout speedPanel;
    public final LinearLayout topPanel;
    public final CardView previewCard;
    public final FrameLayout saveAndShareContainer;

    /**
     * Adapter from the seek bar binding callback to the presenter; it holds whatever presenter the
     * last withPresenter() call gave it.
     */
    public static class SeekBarListener implements SeekBarBindingAdapter.OnProgressChanged {
        private GifExportFragment presenter;

        public SeekBarListener withPresenter(GifExportFragment GifExportFragment) {
            this.presenter = GifExportFragment;
            // Returning null for a null presenter makes executeBindings() pass no progress listener, rather than
            // one that would throw on the first change.
            return GifExportFragment == null ? null : this;
        }

        @Override
        public void onProgressChanged(SeekBar SeekBar, int progress, boolean fromUser) {
            // All three arguments pass straight through. executeBindings() only hands this
            // listener to the seek bar after withPresenter() was given a non-null presenter.
            this.presenter.updateSpeed(SeekBar, progress, fromUser);
        }
    }

    static {
        // Maps the view ids to slots 4 to 10 of the eleven-slot array; slots 0 to 3 are the root,
        // the two buttons and the seek bar.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.top_panel, 4);
        sViewsWithIds.put(R.id.gif_preview_container, 5);
        sViewsWithIds.put(R.id.preview, 6);
        sViewsWithIds.put(R.id.speed_panel, 7);
        sViewsWithIds.put(R.id.speed, 8);
        sViewsWithIds.put(R.id.speed_value, 9);
        sViewsWithIds.put(R.id.save_and_share_fragment_container, 10);
    }

    public ExportGifBinding(DataBindingComponent bindingComponent, View root2) {
        super(bindingComponent, root2, 0);
        // Unlike the color picker bindings, the views are mapped after the super call, since the
        // superclass constructor takes none of them.
        Object[] bindings = mapBindings(bindingComponent, root2, 11, sIncludes, sViewsWithIds);
        this.cancelButton = (ImageButton) bindings[1];
        this.cancelButton.setTag(null);
        this.shareButton = (ImageButton) bindings[2];
        this.shareButton.setTag(null);
        this.previewCard = (CardView) bindings[5];
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.gifPreview = (ImageView) bindings[6];
        this.saveAndShareContainer = (FrameLayout) bindings[10];
        this.speedLabel = (TextView) bindings[8];
        this.speedSeekBar = (SeekBar) bindings[3];
        this.speedSeekBar.setTag(null);
        this.speedPanel = (RelativeLayout) bindings[7];
        this.speedValue = (TextView) bindings[9];
        this.topPanel = (LinearLayout) bindings[4];
        setRootTag(root2);
        // Callback 1 goes on the cancel button and 2 on the share button (see executeBindings()).
        this.mCallback1 = new ClickListener(this, 1);
        this.mCallback2 = new ClickListener(this, 2);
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
            }
            return false;
        }
    }

    /**
     * Marks bit 1 and reports property id 3, the id setVariable() maps to this setter, before
     * asking for a rebind.
     */
    public void setPresenter(GifExportFragment GifExportFragment) {
        this.mPresenter = GifExportFragment;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        SeekBarListener runningValue;
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        GifExportFragment gifExportFragment = this.mPresenter;
        // Mask 3 covers a presenter change or a full pass. Example: after setPresenter(p) the
        // flags are 1 and p is non-null, so the first pass creates and caches a listener bound to
        // p. After invalidateAll() with no presenter the flags are 2, and the listener is null.
        if ((3 & dirtyFlags) == 0 || gifExportFragment == null) {
            runningValue = null;
        } else if (this.mProgressListener == null) {
            runningValue = new SeekBarListener();
            this.mProgressListener = runningValue;
            runningValue = runningValue.withPresenter(gifExportFragment);
        } else {
            runningValue = this.mProgressListener.withPresenter(gifExportFragment);
        }
        // Listeners are attached only on the full-pass bit; the presenter is looked up at click
        // time in onItemClick.
        if ((2 & dirtyFlags) != 0) {
            this.cancelButton.setOnClickListener(this.mCallback1);
            this.shareButton.setOnClickListener(this.mCallback2);
        }
        if ((3 & dirtyFlags) != 0) {
            // Only the progress callback is supplied; the start, stop and inverse binding slots
            // are passed as null.
            SeekBarBindingAdapter.setOnSeekBarChangeListener(this.speedSeekBar, (SeekBarBindingAdapter.OnStartTrackingTouch) null, (SeekBarBindingAdapter.OnStopTrackingTouch) null, runningValue, (android.databinding.InverseBindingListener) null);
        }
    }

    /**
     * Callback 1 calls onBackClicked and 2 calls exportWithPermission. Clicks are ignored
     * while no presenter is set.
     */
    @Override
    public final void onItemClick(int flag, View view) {
        boolean flag3 = true;
        switch (flag) {
            case 1:
                GifExportFragment gifExportFragment = this.mPresenter;
                if (gifExportFragment != null) {
                    flag3 = true;
                } else {
                    flag3 = false;
                }
                if (flag3) {
                    gifExportFragment.onBackClicked();
                    return;
                }
                return;
            case 2:
                GifExportFragment gifExportFragment2 = this.mPresenter;
                if (gifExportFragment2 != null) {
                    flag3 = true;
                } else {
                    flag3 = false;
                }
                if (flag3) {
                    gifExportFragment2.exportWithPermission();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static ExportGifBinding bind(View view, DataBindingComponent bindingComponent) {
        // Any root tag other than this exact string, including null, throws a RuntimeException
        // naming the tag found.
        if ("layout/fragment_export_gif_0".equals(view.getTag())) {
            return new ExportGifBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 3 routes to setPresenter(); any other id returns false.
        switch (variableId) {
            case 3:
                setPresenter((GifExportFragment) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
