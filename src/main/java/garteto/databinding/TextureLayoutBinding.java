/*
 * Binds the texture layout to the same base fields as the grain-texture binding, with a
 * RelativeLayout root in slot 0. Here texture_layout is mapped too, so it takes slot 1 and shifts
 * the back button, done button and list to slots 2, 3 and 4. Dirty-flag handling works the same
 * way: invalidateAll marks a pending rebind and executeBindings clears it, and no variables are
 * accepted.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hdsldjjf.hfskfs.R;

public class TextureLayoutBinding extends GrainTextureBaseBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final RelativeLayout rootLayout;
    /**
     * Starts at -1 so a rebind reads as pending until it is first cleared.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.texture_layout, 1);
        sViewsWithIds.put(R.id.button_back, 2);
        sViewsWithIds.put(R.id.button_done, 3);
        sViewsWithIds.put(R.id.grain_texture_list, 4);
    }

    public TextureLayoutBinding(DataBindingComponent bindingComponent, View root) {
        // Five slots cover the root and the four mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private TextureLayoutBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // These slot indices must match the id map above; reordering either one casts the wrong
        // view.
        super(bindingComponent, root, 0, (ImageButton) bindings[2], (ImageButton) bindings[3], (RecyclerView) bindings[4], (LinearLayout) bindings[1]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        // invalidate all dirty flags
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x1L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
