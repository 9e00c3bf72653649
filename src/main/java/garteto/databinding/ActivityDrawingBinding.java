/*
 * Binds an existing drawing-screen view tree by mapping its root RelativeLayout and four id-tagged
 * children into public final fields, so callers reach the drawing view, eye-dropper renderer,
 * controller container and exit button without lookups. The layout has no variables: setVariable
 * rejects every id, and executeBindings only takes and clears the dirty flags. The constructor
 * maps the views, clears the root's tag, sets the root tag and then calls invalidateAll, which
 * sets flag 2 and requests a rebind.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.EyeDropperRendererView;

public class ActivityDrawingBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes;
    /**
     * Maps each child view id to its slot in the array mapBindings returns; slot 0 is left for the
     * root, which is not in this table.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ImageButton btnExitFullScreen;
    public final FrameLayout controllerFragmentContainer;
    public final DrawingView drawing;
    private long mDirtyFlags = -1;
    public final EyeDropperRendererView eyeDropperRenderer;
    public final RelativeLayout rootView;

    static {
        sIncludes = null;
        sViewsWithIds.put(R.id.drawing, 1);
        sViewsWithIds.put(R.id.eyeDropperRenderer, 2);
        sViewsWithIds.put(R.id.controller_fragment_container, 3);
        sViewsWithIds.put(R.id.btn_exit_full_screen, 4);
    }

    public ActivityDrawingBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Five slots: the root at 0 plus the four ids above at 1 to 4; each cast below throws
        // ClassCastException if the layout puts a different widget type at that id.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.btnExitFullScreen = (ImageButton) bindings[4];
        this.controllerFragmentContainer = (FrameLayout) bindings[3];
        this.drawing = (DrawingView) bindings[1];
        this.eyeDropperRenderer = (EyeDropperRendererView) bindings[2];
        this.rootView = (RelativeLayout) bindings[0];
        this.rootView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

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

    @Override
    protected void executeBindings() {
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    public static ActivityDrawingBinding inflate(View view, DataBindingComponent bindingComponent) {
        // Binds only a view whose tag names this layout; any other tag, null included, ends in a
        // RuntimeException rather than a mismatched binding.
        if ("layout/activity_drawing_0".equals(view.getTag())) {
            return new ActivityDrawingBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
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
