/*
 * Binds the grain-texture layout to the shared base fields. The static id map tells mapBindings
 * which slot each view fills, the LinearLayout root takes slot 0, and the constructor casts slots
 * 1 to 3 into the base fields. The layout has no variables, so the dirty flag only marks whether a
 * rebind is pending.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.hdsldjjf.hfskfs.R;

public class GrainTextureBinding extends GrainTextureBaseBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout rootLayout;
    /**
     * Starts at -1 so a rebind reads as pending until executeBindings first clears it.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.button_back, 1);
        sViewsWithIds.put(R.id.button_done, 2);
        sViewsWithIds.put(R.id.grain_texture_list, 3);
    }

    public GrainTextureBinding(DataBindingComponent bindingComponent, View root) {
        // Four slots cover the root and the three mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private GrainTextureBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // This layout has no texture layout, so that base field is null.
        super(bindingComponent, root, 0, (ImageButton) bindings[1], (ImageButton) bindings[2], (RecyclerView) bindings[3], null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);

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
