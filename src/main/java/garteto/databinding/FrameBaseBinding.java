/*
 * Abstract data-binding base that exposes a layout's FrameLayout as a public final field, assigned
 * by the subclass constructor right after the superclass sets up the root view.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;

public abstract class FrameBaseBinding extends ViewDataBinding {
    public final FrameLayout frameLayout;

    protected FrameBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, FrameLayout frameLayout) {
        super(bindingComponent, root, localFieldCount);
        this.frameLayout = frameLayout;
    }
}
