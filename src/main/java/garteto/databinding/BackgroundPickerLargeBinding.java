/*
 * Binds the large background picker layout: it finds the views, attaches four click listeners and
 * sends each click to a method of the BackgroundFragment presenter. The constructor maps the view
 * tree and then calls invalidateAll, so the first executeBindings attaches the listeners. Later,
 * setPresenter only swaps the presenter, because onItemClick reads mPresenter on every click.
 * dirtyFlags is shared under the object's lock: the setters set bits in it, and executeBindings
 * takes and clears them.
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
import android.widget.RelativeLayout;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.view.BackgroundView;
import com.renlenex.draw.util.EyeDropperRendererView;
import garteto.brushpanel.BackgroundFragment;
import garteto.click.ClickListener;

public class BackgroundPickerLargeBinding extends BackgroundPickerBinding implements ClickListener.ClickAction {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps layout view ids to slots in the bindings array. Slots 1 to 4 are filled from binding
     * tags in the layout instead, and slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    // Bit 1: presenter changed, bit 2: full rebind requested.
    private long dirtyFlags = -1;
    /**
     * Click listeners carrying ids 1 to 4; each id selects one case in onItemClick.
     */
    private final View.OnClickListener mboundView11;
    private final View.OnClickListener mboundView21;
    private final View.OnClickListener mboundView31;
    private final View.OnClickListener mboundView41;
    private final RelativeLayout rootLayout;

    static {
        sViewsWithIds.put(R.id.button_color, 5);
        sViewsWithIds.put(R.id.top_panel, 6);
        sViewsWithIds.put(R.id.background_preview_container, 7);
        sViewsWithIds.put(R.id.background_preview_view, 8);
        sViewsWithIds.put(R.id.backgraund_list, 9);
        sViewsWithIds.put(R.id.eyeDropperRenderer, 10);
    }

    public BackgroundPickerLargeBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the root's view tree into an array of 11 slots, indexed by
        // sViewsWithIds and by the binding tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private BackgroundPickerLargeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (RecyclerView)bindings[9], (CardView)bindings[7], (BackgroundView)bindings[8], (LinearLayout)bindings[3], (ImageButton)bindings[1], (View)bindings[5], (ImageButton)bindings[2], (EyeDropperRendererView)bindings[10], (FrameLayout)bindings[4], (LinearLayout)bindings[6]);
        // Clears the binding tags left on views 1 to 4 now that they are mapped.
        this.colorPanel.setTag(null);
        this.buttonBack.setTag(null);
        this.buttonFlip.setTag(null);
        this.hsvControlsContainer.setTag(null);
        this.rootLayout = (RelativeLayout)bindings[0];
        // The root keeps the tag "large-layout" rather than being cleared, unlike the portrait
        // variant's root.
        this.rootLayout.setTag("large-layout");
        setRootTag(root);
        this.mboundView31 = new ClickListener(this, 3);
        this.mboundView11 = new ClickListener(this, 1);
        this.mboundView41 = new ClickListener(this, 4);
        this.mboundView21 = new ClickListener(this, 2);
        // Sets the full-rebind bit so that the first executeBindings attaches the click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning 2 instead of OR-ing also drops a pending presenter bit. Nothing is lost,
            // because executeBindings acts only on bit 2.
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        boolean z = true;
        synchronized (this) {
            // Any set bit counts as pending, including the starting value -1.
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
            // Marks the presenter bit, then notifies observers of variable 3, the same id that
            // setVariable accepts.
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Taking and clearing the flags under the lock means a setter that runs during binding
            // sets fresh bits, which call for another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        BackgroundFragment backgroundFragment = this.mPresenter;
        // Only the full-rebind bit rewires listeners, because they look up mPresenter when
        // clicked. For example, flags of 1 after setPresenter skip this block, while flags of 2
        // after invalidateAll enter it.
        if ((dirtyFlags & 2) != 0) {
            this.buttonBack.setOnClickListener(this.mboundView11);
            this.buttonColor.setOnClickListener(this.mboundView31);
            this.buttonFlip.setOnClickListener(this.mboundView21);
            this.hsvControlsContainer.setOnClickListener(this.mboundView41);
        }
    }

    // Dispatches clicks by the id given to each ClickListener.
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        BackgroundFragment backgroundFragment;
        switch (sourceId) {
            case 1:
                backgroundFragment = this.mPresenter;
                // A click that arrives before any presenter is set is ignored.
                if (backgroundFragment != null) {
                    backgroundFragment.cancel();
                    return;
                }
                return;
            case 2:
                backgroundFragment = this.mPresenter;
                if (backgroundFragment != null) {
                    backgroundFragment.applyChanges();
                    return;
                }
                return;
            case 3:
                backgroundFragment = this.mPresenter;
                if (backgroundFragment != null) {
                    backgroundFragment.onColorPreviewClick();
                    return;
                }
                return;
            case 4:
                backgroundFragment = this.mPresenter;
                if (backgroundFragment != null) {
                    backgroundFragment.dismissColorPanel();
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
                // Variable id 3 is the presenter; any other id is rejected with false.
                setPresenter((BackgroundFragment) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so a field change never triggers a rebind.
        return false;
    }
}
