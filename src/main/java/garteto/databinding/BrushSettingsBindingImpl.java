/*
 * Binds the brush settings panel to two FloatRangeProperty values and a ShapeOptionsPanel handler.
 * Each setter stores its value, ORs a dirty bit into mDirtyFlags and requests a rebind.
 * executeBindings then takes and clears those bits under the lock and updates only the views they
 * cover: the opacity and size labels, and the enabled state of the four buttons that step those
 * values. Five click listeners pass their id to onItemClick, which forwards the click to whatever
 * handler is set at that moment.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.view.ShapePreview;
import com.renlenex.draw.engine.BlendMode;

import android.databinding.adapters.TextViewBindingAdapter;
import garteto.click.ClickListener;
import garteto.brushpanel.ShapeOptionsPanel;
import garteto.property.FloatRangeProperty;

public class BrushSettingsBindingImpl extends BrushSettingsBinding
    implements ClickListener.ClickAction
{

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Maps seven layout ids to slots 8 to 14 of the array that mapBindings fills. Slots 0 to 7
     * hold the views located by their binding tags, and the constructor clears those tags.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final View.OnClickListener colorClickListener;
    private final View.OnClickListener redoClickListener;
    private final View.OnClickListener toolClickListener;
    private final View.OnClickListener toolsClickListener;
    private final View.OnClickListener undoClickListener;
    private long mDirtyFlags;

    public BrushSettingsBindingImpl(DataBindingComponent component, View view)
    {
        this(component, view, mapBindings(component, view, 15, INCLUDES, sViewsWithIds));
    }

    private BrushSettingsBindingImpl(DataBindingComponent component, View view, Object views[])
    {
        // Each cast must match the view type that the layout places at that slot, otherwise a
        // ClassCastException is thrown here.
        super(component, view, 0, (ImageButton)views[1], (ImageButton)views[6], (ImageButton)views[3], (ImageButton)views[7], (ImageButton)views[4], (LinearLayout)views[0], (TextView)views[5], (SeekBar)views[14], (RadioButton)views[11], (RadioButton)views[12], (RadioGroup)views[10], (ShapePreview)views[9], (TextView)views[2], (SeekBar)views[13], (View)views[8]);
        // Every bit stays set until invalidateAll below replaces the flags with the full-rebind
        // bit 16.
        mDirtyFlags = -1L;
        undoButton.setTag(null);
        redoButton.setTag(null);
        toolsButton.setTag(null);
        colorButton.setTag(null);
        closeButton.setTag(null);
        optionsLayout.setTag(null);
        opacityLabel.setTag(null);
        sizeLabel.setTag(null);
        setRootTag(view);
        // The number given to each ClickListener is the id that onItemClick switches on: 1 done, 2
        // size down, 3 size up, 4 opacity down, 5 opacity up. The closeButton gets listener 3.
        toolsClickListener = new ClickListener(this, 2);
        redoClickListener = new ClickListener(this, 4);
        toolClickListener = new ClickListener(this, 3);
        colorClickListener = new ClickListener(this, 5);
        undoClickListener = new ClickListener(this, 1);
        invalidateAll();
    }

    static 
    {
        sViewsWithIds.put(R.id.toolbar, 8);
        sViewsWithIds.put(R.id.shape_preview, 9);
        sViewsWithIds.put(R.id.rg_shape_mode, 10);
        sViewsWithIds.put(R.id.rb_shape_mode_draw, 11);
        sViewsWithIds.put(R.id.rb_shape_mode_erase, 12);
        sViewsWithIds.put(R.id.size_seekBar, 13);
        sViewsWithIds.put(R.id.opacity_seekBar, 14);
    }

    @Override
    public void invalidateAll()
    {
        synchronized (this)
        {
            // This assigns rather than ORs, so it replaces any pending bits. Bit 16 is in every
            // mask that executeBindings tests, so the next pass refreshes all views and attaches
            // the listeners.
            mDirtyFlags = 16L;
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
    public void setBlendMode(BlendMode mode)
    {
        // executeBindings never reads blendMode, and setVariable has no id for it, so calling this
        // changes no view.
        blendMode = mode;
    }

    @Override
    public void setOpacityRange(FloatRangeProperty range)
    {
        opacityRange = range;
        synchronized (this)
        {
            // The OR runs under the lock, so a bit set while executeBindings is running is kept
            // for the next pass and is not lost when that pass resets the flags.
            mDirtyFlags = 2L | mDirtyFlags;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void setHandler(ShapeOptionsPanel panel)
    {
        handler = panel;
        synchronized (this)
        {
            // Bit 4 is in none of the masks that executeBindings tests, because the handler is
            // used only when onItemClick reads it.
            mDirtyFlags = 4L | mDirtyFlags;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setSizeRange(FloatRangeProperty range)
    {
        sizeRange = range;
        synchronized (this)
        {
            mDirtyFlags = 8L | mDirtyFlags;
        }
        notifyPropertyChanged(8);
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
        FloatRangeProperty opacity = opacityRange;
        ShapeOptionsPanel panel = handler;
        FloatRangeProperty size = sizeRange;
        // dirty bits: 2 = opacity range, 4 = handler, 8 = size range, 16 = full rebind
        String opacityText;
        boolean canIncreaseOpacity;
        boolean canDecreaseOpacity;
        // The mask 18 is 2 | 16, so the opacity views refresh when the range changes or on a full
        // rebind.
        if ((dirtyFlags & 18L) != 0L)
        {
            float value;
            float max;
            float min;
            // A null range makes min, max and value all 0. Both opacity buttons are then disabled
            // and the label shows 0.
            if (opacity != null)
            {
                value = opacity.getRoundedValue();
                max = opacity.maximum;
                min = opacity.minimum;
            } else
            {
                min = 0.0F;
                max = 0.0F;
                value = 0.0F;
            }
            // The cast truncates toward zero. For example, a value of 37.0 with min 0 and max 100
            // shows 37 and leaves both steps enabled. At 100.0, canIncreaseOpacity becomes false.
            int percent = (int)value;
            canIncreaseOpacity = value < max;
            canDecreaseOpacity = value > min;
            opacityText = opacityLabel.getResources().getString(R.string.gen_opacity_number, Integer.valueOf(percent));
        } else
        {
            opacityText = null;
            canIncreaseOpacity = false;
            canDecreaseOpacity = false;
        }
        boolean canDecreaseSize;
        boolean canIncreaseSize;
        String sizeText;
        // The mask 24 is 8 | 16, so the size views refresh when the size range changes or on a
        // full rebind.
        if ((dirtyFlags & 24L) != 0L)
        {
            float min;
            float value;
            float max;
            if (size != null)
            {
                min = size.minimum;
                value = size.getRoundedValue();
                max = size.maximum;
            } else
            {
                max = 0.0F;
                value = 0.0F;
                min = 0.0F;
            }
            // Example: with min 1, max 50 and value 1, canDecreaseSize is false and
            // canIncreaseSize is true, so toolsButton is disabled and closeButton stays enabled.
            canDecreaseSize = value > min;
            int pixels = (int)value;
            canIncreaseSize = value < max;
            sizeText = sizeLabel.getResources().getString(R.string.brush_size_pixels, Integer.valueOf(pixels));
        } else
        {
            sizeText = null;
            canIncreaseSize = false;
            canDecreaseSize = false;
        }
        // Listeners are attached only on a full rebind, and the constructor's call to
        // invalidateAll makes the first pass one.
        if ((dirtyFlags & 16L) != 0L)
        {
            undoButton.setOnClickListener(undoClickListener);
            redoButton.setOnClickListener(redoClickListener);
            toolsButton.setOnClickListener(toolsClickListener);
            colorButton.setOnClickListener(colorClickListener);
            closeButton.setOnClickListener(toolClickListener);
        }
        if ((dirtyFlags & 18L) != 0L)
        {
            // redoButton carries the opacity-down listener (id 4) and colorButton the opacity-up
            // listener (id 5), so each is enabled only while its step stays inside the range.
            ShapeOptionsPanel.setViewEnabled(redoButton, canDecreaseOpacity);
            ShapeOptionsPanel.setViewEnabled(colorButton, canIncreaseOpacity);
            TextViewBindingAdapter.setText(opacityLabel, opacityText);
        }
        if ((dirtyFlags & 24L) != 0L)
        {
            // toolsButton (id 2) and closeButton (id 3) carry the size-down and size-up listeners,
            // so they follow canDecreaseSize and canIncreaseSize.
            ShapeOptionsPanel.setViewEnabled(toolsButton, canDecreaseSize);
            ShapeOptionsPanel.setViewEnabled(closeButton, canIncreaseSize);
            TextViewBindingAdapter.setText(sizeLabel, sizeText);
        }
    }

    @Override
    public final void onItemClick(int id, View view)
    {
        // The handler is read at click time. A click while no handler is set does nothing, and so
        // does an unknown id.
        switch (id)
        {
        case 1:
        {
            ShapeOptionsPanel panel = handler;
            if (panel != null)
                panel.onDoneClicked();
            break;
        }
        case 2:
        {
            ShapeOptionsPanel panel = handler;
            if (panel != null)
                panel.decrementSize();
            break;
        }
        case 3:
        {
            ShapeOptionsPanel panel = handler;
            if (panel != null)
                panel.incrementSize();
            break;
        }
        case 4:
        {
            ShapeOptionsPanel panel = handler;
            if (panel != null)
                panel.decrementOpacity();
            break;
        }
        case 5:
        {
            ShapeOptionsPanel panel = handler;
            if (panel != null)
                panel.incrementOpacity();
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true only for the three ids that have setters; any other id is ignored and
        // returns false.
        switch (variableId) {
            case 5:
                setOpacityRange((FloatRangeProperty) variable);
                return true;
            case 3:
                setHandler((ShapeOptionsPanel) variable);
                return true;
            case 8:
                setSizeRange((FloatRangeProperty) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because the constructor registers no observable fields, so there is no
        // field change to react to.
        return false;
    }
}
