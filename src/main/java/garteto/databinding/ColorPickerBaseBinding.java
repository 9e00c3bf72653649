/*
 * Abstract base for the two color picker layout bindings, holding the hue, saturation and value
 * bars, the picker layout and the cancel and confirm buttons as final fields set once in the
 * constructor. Subclasses build the view array and pass its entries up. The compact binding passes
 * null for both buttons, so code holding a base reference must allow for that.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renlenex.color_picker_lib.colorpicker.HueBarView;
import com.renlenex.color_picker_lib.colorpicker.SaturationBarView;
import com.renlenex.color_picker_lib.colorpicker.ValueBarView;
import garteto.brushpanel.HsvControlsFragment;

public abstract class ColorPickerBaseBinding extends ViewDataBinding {
    public final ImageButton cancelButton;
    public final LinearLayout colorPickerLayout;
    public final ImageButton confirmButton;
    public final HueBarView hueBar;
    public final SaturationBarView saturationBar;
    protected HsvControlsFragment mPresenter;
    public final ValueBarView valueBar;

    protected ColorPickerBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, ImageButton cancelButton, LinearLayout colorPickerLayout, ImageButton confirmButton, HueBarView hueBar, SaturationBarView saturationBar, ValueBarView valueBar) {
        super(bindingComponent, root, localFieldCount);
        this.cancelButton = cancelButton;
        this.colorPickerLayout = colorPickerLayout;
        this.confirmButton = confirmButton;
        this.hueBar = hueBar;
        this.saturationBar = saturationBar;
        this.valueBar = valueBar;
    }

    /**
     * The full binding marks a dirty bit and requests a rebind here; the compact one only stores
     * the value.
     */
    public abstract void setPresenter(HsvControlsFragment HsvControlsFragment);
}
