/*
 * Holds references to the image edit toolbar's seven buttons and its top panel, so that the normal
 * and large layout bindings share one type. It declares no variables to bind.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public abstract class ImageEditToolbarBaseBinding extends ViewDataBinding {
    public final ImageButton btnClose;
    public final ImageButton btnDone;
    public final ImageButton btnFlipHorizontal;
    public final ImageButton btnFlipVertical;
    public final ImageButton btnInsertImage;
    public final ImageButton btnRotateCcw;
    public final ImageButton btnRotateCw;
    public final LinearLayout topPanel;

    /**
     * All seven buttons are ImageButtons passed by position. Two swapped arguments therefore still
     * compile, but the fields end up holding the wrong buttons.
     */
    protected ImageEditToolbarBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, ImageButton btnClose, ImageButton btnDone, ImageButton btnFlipHorizontal, ImageButton btnFlipVertical, ImageButton btnInsertImage, ImageButton btnRotateCcw, ImageButton btnRotateCw, LinearLayout topPanel) {
        super(bindingComponent, root, localFieldCount);
        this.btnClose = btnClose;
        this.btnDone = btnDone;
        this.btnFlipHorizontal = btnFlipHorizontal;
        this.btnFlipVertical = btnFlipVertical;
        this.btnInsertImage = btnInsertImage;
        this.btnRotateCcw = btnRotateCcw;
        this.btnRotateCw = btnRotateCw;
        this.topPanel = topPanel;
    }
}
