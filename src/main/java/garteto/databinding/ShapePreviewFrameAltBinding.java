/*
 * Binds a shape-preview layout: the root FrameLayout fills slot 0 and the view with the
 * shape_preview id fills slot 1, which the base class exposes as imageView. The layout holds no
 * variables, so setVariable rejects every id and a rebind only clears the dirty flag that
 * invalidateAll sets to 1.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hdsldjjf.hfskfs.R;

public class ShapePreviewFrameAltBinding extends ImageViewBindingBase {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final FrameLayout frame;
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        sViewsWithIds.put(R.id.shape_preview, 1);
    }

    public ShapePreviewFrameAltBinding(DataBindingComponent bindingComponent, View root) {
        // The views are mapped inside the this(...) call because Java allows no statements before
        // the super call, yet the base constructor needs the ImageView from the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ShapePreviewFrameAltBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageView) bindings[1]);
        this.frame = (FrameLayout) bindings[0];
        // The root is found by tag rather than through the id table, so its tag is cleared once it
        // is mapped.
        this.frame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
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
    protected void executeBindings() {
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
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
