/*
 * Declares the view handles and bound variables for the brush settings panel. The constructor
 * takes views that are already inflated and keeps each one in a public final field. The blend
 * mode, handler and the two range properties live in protected fields that the abstract setters
 * change. BrushSettingsBindingImpl implements those setters, marks which views need refreshing and
 * writes the values into the views when a rebind runs.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnevia.artboard.view.ShapePreview;
import com.renlenex.draw.engine.BlendMode;

import garteto.brushpanel.ShapeOptionsPanel;
import garteto.property.FloatRangeProperty;

public abstract class BrushSettingsBinding extends ViewDataBinding
{

    /**
     * Bound variables are protected and not final so that a subclass setter can replace them after
     * construction, while each view field is fixed once the constructor runs.
     */
    protected BlendMode blendMode;
    public final ImageButton closeButton;
    public final View divider;
    public final ImageButton colorButton;
    protected ShapeOptionsPanel handler;
    public final RadioButton drawRadio;
    public final RadioButton eraseRadio;
    public final ImageButton toolsButton;
    public final TextView opacityLabel;
    public final SeekBar opacitySeekBar;
    protected FloatRangeProperty opacityRange;
    public final LinearLayout optionsLayout;
    public final ShapePreview shapePreview;
    public final RadioGroup modeGroup;
    public final ImageButton redoButton;
    public final TextView sizeLabel;
    public final SeekBar sizeSeekBar;
    protected FloatRangeProperty sizeRange;
    public final ImageButton undoButton;

    /**
     * Each view argument is stored unchanged in its matching field. localFieldCount goes to
     * ViewDataBinding as the number of observable fields the subclass tracks;
     * BrushSettingsBindingImpl passes 0.
     */
    protected BrushSettingsBinding(DataBindingComponent component, View view, int localFieldCount, ImageButton undo, ImageButton redo, ImageButton tools, ImageButton color, 
            ImageButton close, LinearLayout options, TextView opacityText, SeekBar opacityBar, RadioButton draw, RadioButton erase, 
            RadioGroup mode, ShapePreview preview, TextView sizeText, SeekBar sizeBar, View dividerView)
    {
        super(component, view, localFieldCount);
        undoButton = undo;
        redoButton = redo;
        toolsButton = tools;
        colorButton = color;
        closeButton = close;
        optionsLayout = options;
        opacityLabel = opacityText;
        opacitySeekBar = opacityBar;
        drawRadio = draw;
        eraseRadio = erase;
        modeGroup = mode;
        shapePreview = preview;
        sizeLabel = sizeText;
        sizeSeekBar = sizeBar;
        divider = dividerView;
    }

    /**
     * In BrushSettingsBindingImpl this setter only stores the value, while the other three also
     * set a dirty bit and request a rebind.
     */
    public abstract void setBlendMode(BlendMode mode);

    public abstract void setOpacityRange(FloatRangeProperty range);

    public abstract void setHandler(ShapeOptionsPanel panel);

    public abstract void setSizeRange(FloatRangeProperty range);
}
