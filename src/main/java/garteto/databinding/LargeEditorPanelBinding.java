/*
 * Binds the large editor panel and keeps the same two variables and dirty-bit scheme as the
 * compact and regular panels. setEnabled and setTitle store their value, set a bit and request a
 * rebind. executeBindings reads and clears the bits under the lock, then enables or disables
 * eleven toolbar views and picks the zoomInButton icon from the title. This class differs from the
 * other two in the order of its id slots and in the string tag it puts on its root view.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.hdsldjjf.hfskfs.R;

import android.databinding.adapters.ImageViewBindingAdapter;
import garteto.brushpanel.DrawingMainFragment;

/**
 * Binds the large editor panel layout. Bits in mDirtyFlags decide which views the next pass of executeBindings()
 * updates.
 */
public class LargeEditorPanelBinding extends EditorPanelBaseBinding
{

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * This layout orders its ids differently from the compact and regular panels; for example,
     * color_picker_container is slot 18 here rather than 21.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final RelativeLayout rootView;
    private long mDirtyFlags;

    public LargeEditorPanelBinding(DataBindingComponent component, View view)
    {
        this(component, view, mapBindings(component, view, 24, INCLUDES, sViewsWithIds));
    }

    private LargeEditorPanelBinding(DataBindingComponent component, View view, Object views[])
    {
        // The slot numbers are rearranged to match the id order above, so each base-class field
        // gets the view with the same id it gets in the other two panels; for example,
        // color_preview comes from slot 20 here and from slot 17 there.
        super(component, view, 0, (ImageButton)views[6], (ImageButton)views[1], (View)views[5], (ImageButton)views[7], (ImageButton)views[11], (ImageButton)views[2], (ImageButton)views[4], (ImageButton)views[14], (ImageButton)views[10], (ImageButton)views[8], (ImageButton)views[9], (ImageButton)views[3], (ImageButton)views[15], (ImageButton)views[13], (FrameLayout)views[18], (View)views[20], (FrameLayout)views[23], (FrameLayout)views[21], (FrameLayout)views[22], (FrameLayout)views[16], (FrameLayout)views[17], (CardView)views[19], (CardView)views[12]);
        // Every bit is set until invalidateAll() below narrows the flags to the full-rebind bit 4.
        mDirtyFlags = -1L;
        importButton.setTag(null);
        saveButton.setTag(null);
        separator.setTag(null);
        shareButton.setTag(null);
        undoButton.setTag(null);
        redoButton.setTag(null);
        zoomInButton.setTag(null);
        gridButton.setTag(null);
        layersButton.setTag(null);
        clearButton.setTag(null);
        helpButton.setTag(null);
        rootView = (RelativeLayout)views[0];
        // Unlike the compact and regular panels, which set null here, this root view keeps the
        // string tag "large-layout".
        rootView.setTag("large-layout");
        setRootTag(view);
        invalidateAll();
    }

    static 
    {
        sViewsWithIds.put(R.id.top_panel, 12);
        sViewsWithIds.put(R.id.btn_undo, 13);
        sViewsWithIds.put(R.id.btn_redo, 14);
        sViewsWithIds.put(R.id.btn_tools, 15);
        sViewsWithIds.put(R.id.tool_collapsed_options_fragment_container, 16);
        sViewsWithIds.put(R.id.tool_expanded_options_fragment_container, 17);
        sViewsWithIds.put(R.id.color_picker_container, 18);
        sViewsWithIds.put(R.id.tools_container, 19);
        sViewsWithIds.put(R.id.color_preview, 20);
        sViewsWithIds.put(R.id.layer_list_fragment_container, 21);
        sViewsWithIds.put(R.id.layer_options_fragment_container, 22);
        sViewsWithIds.put(R.id.grain_list_frame, 23);
    }

    @Override
    public void invalidateAll()
    {
        synchronized (this)
        {
            // Assigning the full-rebind bit 4 discards earlier bits, but 4 lies in both masks, so
            // nothing is skipped on the next pass.
            mDirtyFlags = 4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings()
    {
        boolean pending = true;
        synchronized (this)
        {
            if (mDirtyFlags == 0L)
                pending = false;
        }
        return pending;
    }

    @Override
    public void setEnabled(Boolean value)
    {
        mEnabled = value;
        synchronized (this)
        {
            // Setting the bit under the lock keeps it safe from the reset in a concurrent
            // executeBindings, so the change still reaches the views.
            mDirtyFlags = 1L | mDirtyFlags;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setTitle(String value)
    {
        mTitle = value;
        synchronized (this)
        {
            mDirtyFlags = 2L | mDirtyFlags;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected void executeBindings()
    {
        long dirtyFlags;
        synchronized (this)
        {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        Boolean enabledValue = mEnabled;
        String titleValue = mTitle;
        // dirty bits: 1 = enabled, 2 = title, 4 = full rebind
        boolean isEnabled;
        // safeUnbox maps a null Boolean to false, so a rebind before any setEnabled call disables
        // the toolbar views.
        if ((dirtyFlags & 5L) != 0L)
            isEnabled = safeUnbox(enabledValue);
        else
            isEnabled = false;
        Drawable drawable;
        if ((dirtyFlags & 6L) != 0L)
        {
            boolean isEditor;
            // Any title other than exactly "editor", including null, leaves isEditor false and so
            // selects ic_menu_next.
            if (titleValue != null)
                isEditor = titleValue.equals("editor");
            else
                isEditor = false;
            if ((dirtyFlags & 6L) != 0L)
                if (isEditor)
                    dirtyFlags = 16L | dirtyFlags;
                else
                    dirtyFlags = 8L | dirtyFlags;
            drawable = isEditor ? getDrawableFromResource(zoomInButton, R.drawable.ic_menu_done) : getDrawableFromResource(zoomInButton, R.drawable.ic_menu_next);
        } else
        {
            drawable = null;
        }
        if ((dirtyFlags & 5L) != 0L)
        {
            DrawingMainFragment.setViewEnabled(importButton, isEnabled);
            DrawingMainFragment.setViewEnabled(saveButton, isEnabled);
            // The separator is cast to FrameLayout, so this layout must hold a FrameLayout at that
            // slot or this line throws ClassCastException.
            DrawingMainFragment.setViewEnabled((FrameLayout)separator, isEnabled);
            DrawingMainFragment.setViewEnabled(shareButton, isEnabled);
            DrawingMainFragment.setViewEnabled(undoButton, isEnabled);
            DrawingMainFragment.setViewEnabled(redoButton, isEnabled);
            DrawingMainFragment.setViewEnabled(zoomInButton, isEnabled);
            DrawingMainFragment.setViewEnabled(gridButton, isEnabled);
            DrawingMainFragment.setViewEnabled(layersButton, isEnabled);
            DrawingMainFragment.setViewEnabled(clearButton, isEnabled);
            DrawingMainFragment.setViewEnabled(helpButton, isEnabled);
        }
        // Only bit 2 or bit 4 rewrites the icon; an enabled-only change leaves it as it is.
        if ((dirtyFlags & 6L) != 0L)
            ImageViewBindingAdapter.setImageDrawable(zoomInButton, drawable);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 6:
                setEnabled((Boolean) variable);
                return true;
            case 2:
                setTitle((String) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because the constructor registers zero observable fields, so there is
        // nothing to track.
        return false;
    }
}
