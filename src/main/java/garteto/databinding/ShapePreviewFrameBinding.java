/*
 * Binds a shape-preview layout whose root FrameLayout sits in slot 0 and whose shape_preview view
 * sits in slot 1, handed to the base as imageView. No variables exist here: setVariable returns
 * false for every id, and executeBindings just resets the flag that invalidateAll sets to 1.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hdsldjjf.hfskfs.R;

public class ShapePreviewFrameBinding extends ImageViewBindingBase {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final FrameLayout frame;
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        sViewsWithIds.put(R.id.shape_preview, 1);
    }

    public ShapePreviewFrameBinding(DataBindingComponent bindingComponent, View root) {
        // Building the binding array as the argument to this(...) is what lets the ImageView reach
        // the base constructor, since Java permits nothing before that call.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ShapePreviewFrameBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageView) bindings[1]);
        this.frame = (FrameLayout) bindings[0];
        // Located by tag instead of by id, so the tag is cleared after mapping.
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
