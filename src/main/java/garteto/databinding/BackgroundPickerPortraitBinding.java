/*
 * Binds the portrait background picker layout, which wires only two buttons to the presenter: back
 * calls cancel and flip calls applyChanges. The flow matches the large variant. The constructor
 * maps the views and calls invalidateAll, executeBindings attaches both listeners when the
 * full-rebind bit is set, and onItemClick reads mPresenter when a click arrives.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.view.BackgroundView;
import com.renlenex.draw.util.EyeDropperRendererView;
import garteto.brushpanel.BackgroundFragment;
import garteto.click.ClickListener;

public class BackgroundPickerPortraitBinding extends BackgroundPickerBinding implements ClickListener.ClickAction {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Unlike in the large layout, the hsv controls container is found by id here, so it gets no
     * click listener.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    // Bit 1: presenter changed, bit 2: full rebind requested.
    private long dirtyFlags = -1;
    private final View.OnClickListener mboundView1;
    private final View.OnClickListener mboundView2;
    private final FrameLayout rootFrame;

    static {
        sViewsWithIds.put(R.id.top_panel, 3);
        sViewsWithIds.put(R.id.background_preview_container, 4);
        sViewsWithIds.put(R.id.background_preview_view, 5);
        sViewsWithIds.put(R.id.backgraund_list, 6);
        sViewsWithIds.put(R.id.hsv_controls_container, 7);
        sViewsWithIds.put(R.id.eyeDropperRenderer, 8);
    }

    public BackgroundPickerPortraitBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private BackgroundPickerPortraitBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // colorPanel and buttonColor are passed as null. In this variant those base-class fields
        // are therefore null, and code that reaches them through BackgroundPickerBinding must
        // check before use.
        super(bindingComponent, root, 0, (RecyclerView)bindings[6], (CardView)bindings[4], (BackgroundView)bindings[5], null, (ImageButton)bindings[1], null, (ImageButton)bindings[2], (EyeDropperRendererView)bindings[8], (FrameLayout)bindings[7], (LinearLayout)bindings[3]);
        this.buttonBack.setTag(null);
        this.buttonFlip.setTag(null);
        this.rootFrame = (FrameLayout)bindings[0];
        // The root's tag is cleared to null, whereas the large variant's root keeps
        // "large-layout".
        this.rootFrame.setTag(null);
        setRootTag(root);
        this.mboundView1 = new ClickListener(this, 1);
        this.mboundView2 = new ClickListener(this, 2);
        // Sets bit 2 so that the first binding pass attaches the two click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the flags rather than OR-ing into them. A pending presenter bit needs no
            // work of its own, so nothing is lost.
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        boolean z = true;
        synchronized (this) {
            // True while any bit is set, from the starting -1 until the first binding pass.
            if (this.dirtyFlags == 0) {
                z = false;
            }
        }
        return z;
    }

    @Override
    public void setPresenter(BackgroundFragment presenter) {
        this.mPresenter = presenter;
        synchronized (this) {
            // Bit 1 on its own makes executeBindings clear the flags without rewiring anything,
            // because clicks read the new presenter directly.
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Takes a snapshot of the flags and clears them under the lock, so any bits set during
            // the pass schedule another one.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        BackgroundFragment backgroundFragment = this.mPresenter;
        if ((dirtyFlags & 2) != 0) {
            this.buttonBack.setOnClickListener(this.mboundView1);
            this.buttonFlip.setOnClickListener(this.mboundView2);
        }
    }

    // Dispatches clicks by the id given to each ClickListener.
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        switch (sourceId) {
            case 1:
                BackgroundFragment presenter = this.mPresenter;
                // Ignored while no presenter is set; the flip case below follows the same rule.
                if (presenter != null) {
                    presenter.cancel();
                    return;
                }
                return;
            case 2:
                BackgroundFragment presenter2 = this.mPresenter;
                if (presenter2 != null) {
                    presenter2.applyChanges();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 3:
                // Id 3 matches the id passed to notifyPropertyChanged in setPresenter.
                setPresenter((BackgroundFragment) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
