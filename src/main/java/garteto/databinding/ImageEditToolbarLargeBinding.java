/*
 * Binds the large image edit toolbar layout. It matches the normal toolbar binding except that the
 * root card is tagged "large-layout" instead of being cleared. It looks up the views for the base
 * class and binds no variables or listeners, so executeBindings only resets the flag.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.hdsldjjf.hfskfs.R;

public class ImageEditToolbarLargeBinding extends ImageEditToolbarBaseBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Uses the same id-to-slot table as the normal toolbar; slot 0 is the root card.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final CardView cardView;
    private long dirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.top_panel, 1);
        sViewsWithIds.put(R.id.btn_close, 2);
        sViewsWithIds.put(R.id.btn_flip_horizontal, 3);
        sViewsWithIds.put(R.id.btn_flip_vertical, 4);
        sViewsWithIds.put(R.id.btn_rotate_ccw, 5);
        sViewsWithIds.put(R.id.btn_rotate_cw, 6);
        sViewsWithIds.put(R.id.btn_insert_image, 7);
        sViewsWithIds.put(R.id.btn_done, 8);
    }

    public ImageEditToolbarLargeBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ImageEditToolbarLargeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageButton)bindings[2], (ImageButton)bindings[8], (ImageButton)bindings[3], (ImageButton)bindings[4], (ImageButton)bindings[7], (ImageButton)bindings[5], (ImageButton)bindings[6], (LinearLayout)bindings[1]);
        this.cardView = (CardView)bindings[0];
        // Tags the root "large-layout" rather than null, the one behavioural difference from the
        // normal toolbar binding.
        this.cardView.setTag("large-layout");
        setRootTag(root);
        // Sets the flag to 1 so that a first binding pass is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        boolean z = true;
        synchronized (this) {
            // Pending from construction until the first executeBindings, and again after any later
            // invalidateAll, since only invalidateAll sets the flag.
            if (this.dirtyFlags == 0) {
                z = false;
            }
        }
        return z;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            long dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are bound, so every id is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
