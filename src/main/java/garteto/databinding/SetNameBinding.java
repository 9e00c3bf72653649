/*
 * Connects the rename dialog layout to a RenameDialog: the OK and cancel buttons share one click
 * listener that forwards the clicked view to the dialog's onButtonClick. setViewModel stores the
 * dialog, sets dirty bit 1 and requests a rebind, while invalidateAll sets bit 2. executeBindings
 * takes and clears the flags under the lock and rewires both buttons when either bit is set, so a
 * new dialog takes effect only once a rebind runs. The name box and title are reached by id and
 * left to callers.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import garteto.canvas2.RenameDialog;

public class SetNameBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final Button cancelButton;
    private final FrameLayout frame;
    /**
     * Reused across rebinds, so setting a new dialog only swaps the target inside the same
     * listener object.
     */
    private OnClickListenerImpl mOldViewModelOnClickAndroidViewViewOnClickListener;
    private long mDirtyFlags = -1;
    public final EditText nameBox;
    public final Button okButton;
    public final TextView titleText;
    private RenameDialog viewModel;

    /**
     * One instance serves both buttons; onClick needs a non-null value, and executeBindings only
     * calls setValue when it has a dialog.
     */
    public static class OnClickListenerImpl implements OnClickListener {
        private RenameDialog value;

        public OnClickListenerImpl setValue(RenameDialog value) {
            this.value = value;
            // Returning null for a null dialog lets the caller clear the buttons' listeners
            // instead of installing one with nothing to call.
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.onButtonClick(arg0);
        }
    }

    static {
        sIncludes = null;
        sViewsWithIds.put(R.id.title_text, 3);
        sViewsWithIds.put(R.id.name_box, 4);
    }

    public SetNameBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.frame = (FrameLayout) bindings[0];
        this.frame.setTag(null);
        this.nameBox = (EditText) bindings[4];
        this.okButton = (Button) bindings[1];
        this.okButton.setTag(null);
        this.cancelButton = (Button) bindings[2];
        this.cancelButton.setTag(null);
        this.titleText = (TextView) bindings[3];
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

    public void setViewModel(RenameDialog viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        // Uses the same id that setVariable maps to this setter, so observers of that property
        // hear about the change.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        OnClickListenerImpl viewModelJavaLangObjectOnClickAndroidViewViewOnClickListener = null;
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        RenameDialog viewModel = this.viewModel;
        // Example: after setViewModel(dialog) the flags are 1, so 1 & 3 is nonzero and the shared
        // listener is pointed at the dialog; with a null dialog this block is skipped and the
        // listener local stays null.
        if (!((dirtyFlags & 3) == 0 || viewModel == null)) {
            OnClickListenerImpl onClickListenerImpl;
            if (this.mOldViewModelOnClickAndroidViewViewOnClickListener == null) {
                onClickListenerImpl = new OnClickListenerImpl();
                this.mOldViewModelOnClickAndroidViewViewOnClickListener = onClickListenerImpl;
            } else {
                onClickListenerImpl = this.mOldViewModelOnClickAndroidViewViewOnClickListener;
            }
            viewModelJavaLangObjectOnClickAndroidViewViewOnClickListener = onClickListenerImpl.setValue(viewModel);
        }
        if ((dirtyFlags & 3) != 0) {
            // Both buttons get the same listener, so the dialog tells them apart by the view
            // passed to onButtonClick; a null value here removes any earlier listener.
            this.okButton.setOnClickListener(viewModelJavaLangObjectOnClickAndroidViewViewOnClickListener);
            this.cancelButton.setOnClickListener(viewModelJavaLangObjectOnClickAndroidViewViewOnClickListener);
        }
    }

    public static SetNameBinding inflate(View view, DataBindingComponent bindingComponent) {
        if ("layout/set_name_0".equals(view.getTag())) {
            return new SetNameBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 3:
                setViewModel((RenameDialog) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
