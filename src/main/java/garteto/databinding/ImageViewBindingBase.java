/*
 * Shared base for bindings whose layouts expose one ImageView, so callers can reach that view
 * through this type whichever layout variant was bound.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;

public abstract class ImageViewBindingBase extends ViewDataBinding {
    public final ImageView imageView;

    protected ImageViewBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount, ImageView imageView) {
        super(bindingComponent, root, localFieldCount);
        this.imageView = imageView;
    }
}
