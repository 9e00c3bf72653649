/*
 * Binds the shape settings layout onto the view fields of its superclass, driven by an opacity
 * range, a size range and a handler. A pass reads each range's rounded value, minimum and maximum,
 * and writes formatted opacity and size labels. It enables a button only while the value can still
 * move in that button's direction. Five click listeners, created with ids 1 to 5, call back into
 * onItemClick, which sends each click to a handler method and does nothing while the handler is
 * null. The blend mode is stored but takes no part in a pass.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.view.ShapePreview;
import com.renlenex.draw.engine.BlendMode;
import android.databinding.adapters.TextViewBindingAdapter;
import garteto.brushpanel.ShapeOptionsPanel;
import garteto.click.ClickListener;
import garteto.property.FloatRangeProperty;

/**
 * Binding for the shape settings layout. Dirty bits: 2 opacityRange, 4 handler, 8 sizeRange, 16
 * full pass set by invalidateAll(). Mask 18 (16|2) guards the opacity-derived views and mask 24 (16|8) the
 * size-derived ones.
 */
public class ShapeSettingsBinding extends BrushSettingsBinding implements ClickListener.ClickAction {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final View.OnClickListener mCallback4;
    private final View.OnClickListener mCallback5;
    private final CardView cardView;
    /**
     * Starts as -1, all bits set, until the constructor's call to invalidateAll() replaces it with 16.
     */
    private long mDirtyFlags = -1;
    private final View.OnClickListener mCallback2;
    private final View.OnClickListener mCallback3;
    private final View.OnClickListener mCallback1;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 8);
        sViewsWithIds.put(R.id.shape_preview, 9);
        sViewsWithIds.put(R.id.rg_shape_mode, 10);
        sViewsWithIds.put(R.id.rb_shape_mode_draw, 11);
        sViewsWithIds.put(R.id.rb_shape_mode_erase, 12);
        sViewsWithIds.put(R.id.size_seekBar, 13);
        sViewsWithIds.put(R.id.opacity_seekBar, 14);
    }

    public ShapeSettingsBinding(DataBindingComponent bindingComponent, View root2) {
        this(bindingComponent, root2, mapBindings(bindingComponent, root2, 15, sIncludes, sViewsWithIds));
    }

    private ShapeSettingsBinding(DataBindingComponent bindingComponent, View root2, Object[] bindings) {
        // Slot 0 is the root card and slots 8 to 14 come from view ids; the null argument fills a
        // superclass slot this layout does not map.
        super(bindingComponent, root2, 0, (ImageButton) bindings[1], (ImageButton) bindings[6], (ImageButton) bindings[3], (ImageButton) bindings[7], (ImageButton) bindings[4], null, (TextView) bindings[5], (SeekBar) bindings[14], (RadioButton) bindings[11], (RadioButton) bindings[12], (RadioGroup) bindings[10], (ShapePreview) bindings[9], (TextView) bindings[2], (SeekBar) bindings[13], (View) bindings[8]);
        this.undoButton.setTag(null);
        this.redoButton.setTag(null);
        this.toolsButton.setTag(null);
        this.colorButton.setTag(null);
        this.closeButton.setTag(null);
        this.cardView = (CardView) bindings[0];
        this.cardView.setTag("large-layout");
        this.opacityLabel.setTag(null);
        this.sizeLabel.setTag(null);
        setRootTag(root2);
        // Each listener's id is the flag onItemClick() receives; executeBindings() puts 1 on the
        // undo button, 2 on tools, 3 on close, 4 on redo and 5 on color.
        this.mCallback4 = new ClickListener(this, 4);
        this.mCallback5 = new ClickListener(this, 5);
        this.mCallback2 = new ClickListener(this, 2);
        this.mCallback3 = new ClickListener(this, 3);
        this.mCallback1 = new ClickListener(this, 1);
        invalidateAll();
    }

    /**
     * Resets every pending bit to just the full-pass bit 16, then calls requestRebind() after releasing the
     * lock.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 16;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stores the value without a dirty bit or rebind; executeBindings() never reads the blend
     * mode.
     */
    @Override
    public void setBlendMode(BlendMode BlendMode) {
        this.blendMode = BlendMode;
    }

    /**
     * Each range and handler setter follows the same order: store the field, set its bit under the
     * lock, notify with its property id, then call requestRebind().
     */
    @Override
    public void setOpacityRange(FloatRangeProperty FloatRangeProperty) {
        this.opacityRange = FloatRangeProperty;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void setHandler(ShapeOptionsPanel ShapeOptionsPanel) {
        this.handler = ShapeOptionsPanel;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        // Property id 3, like 5 and 8 in the range setters, is the id setVariable() maps back to
        // the same setter.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setSizeRange(FloatRangeProperty FloatRangeProperty) {
        this.sizeRange = FloatRangeProperty;
        synchronized (this) {
            this.mDirtyFlags |= 8;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            // Reading and clearing the flags under the lock means any setter call after this point
            // sets bits for a new pass instead of being lost.
            this.mDirtyFlags = 0;
        }
        FloatRangeProperty currentMaximum11 = this.opacityRange;
        ShapeOptionsPanel ShapeOptionsPanel6 = this.handler;
        FloatRangeProperty currentMaximum2 = this.sizeRange;
        String text1 = null;
        String text = null;
        boolean cast = false;
        boolean cast2 = false;
        boolean cast4 = false;
        boolean cast6 = false;
        int progress20 = 0;
        float maximum5 = 0.0f;
        float maximum = 0.0f;
        float maximum6 = 0.0f;
        float progress26 = 0.0f;
        float progress21 = 0.0f;
        float maximum72 = 0.0f;
        // Example: an opacity range from 0 to 100 with rounded value 100 gives a label of 100.
        // Redo is enabled since 100 > 0, and color is disabled since 100 < 100 is false. A null
        // range leaves every value 0, so both buttons are disabled and the label shows 0.
        if ((18 & dirtyFlags) != 0) {
            if (currentMaximum11 != null) {
                maximum = currentMaximum11.getRoundedValue();
                maximum6 = currentMaximum11.maximum;
                progress26 = currentMaximum11.minimum;
            }
            // The cast truncates toward zero before the value is formatted into the label.
            progress20 = (int) maximum;
            cast4 = maximum < maximum6;
            cast6 = maximum > progress26;
            text1 = this.opacityLabel.getResources().getString(R.string.gen_opacity_number, new Object[]{Integer.valueOf(progress20)});
        }
        // Example: a size range from 1 to 50 with rounded value 1 disables the tools button, since
        // 1 > 1 is false, and enables close, since 1 < 50. The label shows 1.
        if ((24 & dirtyFlags) != 0) {
            if (currentMaximum2 != null) {
                maximum72 = currentMaximum2.minimum;
                progress21 = currentMaximum2.getRoundedValue();
                maximum5 = currentMaximum2.maximum;
            }
            cast2 = progress21 > maximum72;
            cast = progress21 < maximum5;
            text = this.sizeLabel.getResources().getString(R.string.brush_size_pixels, new Object[]{Integer.valueOf((int) progress21)});
        }
        // Listeners go on only under the full-pass bit; the handler is looked up at click time, so
        // setting it later needs no reattach.
        if ((16 & dirtyFlags) != 0) {
            this.undoButton.setOnClickListener(this.mCallback1);
            this.redoButton.setOnClickListener(this.mCallback4);
            this.toolsButton.setOnClickListener(this.mCallback2);
            this.colorButton.setOnClickListener(this.mCallback5);
            this.closeButton.setOnClickListener(this.mCallback3);
        }
        if ((18 & dirtyFlags) != 0) {
            // Redo and color track opacity: redo is enabled above the minimum and color below the
            // maximum, matching the decrement and increment calls they trigger.
            ShapeOptionsPanel.setViewEnabled(this.redoButton, cast6);
            ShapeOptionsPanel.setViewEnabled(this.colorButton, cast4);
            TextViewBindingAdapter.setText(this.opacityLabel, text1);
        }
        if ((24 & dirtyFlags) != 0) {
            // Tools and close track size the same way: tools above the minimum and close below the
            // maximum.
            ShapeOptionsPanel.setViewEnabled(this.toolsButton, cast2);
            ShapeOptionsPanel.setViewEnabled(this.closeButton, cast);
            TextViewBindingAdapter.setText(this.sizeLabel, text);
        }
    }

    @Override
    public final void onItemClick(int flag, View view) {
        // Flags map to handler calls: 1 onDoneClicked, 2 decrementSize, 3 incrementSize, 4
        // decrementOpacity, 5 incrementOpacity. Any other flag, or a null handler, does nothing.
        boolean flag6 = true;
        switch (flag) {
            case 1:
                ShapeOptionsPanel ShapeOptionsPanel9 = this.handler;
                if (ShapeOptionsPanel9 != null) {
                    flag6 = true;
                } else {
                    flag6 = false;
                }
                if (flag6) {
                    ShapeOptionsPanel9.onDoneClicked();
                    return;
                }
                return;
            case 2:
                ShapeOptionsPanel ShapeOptionsPanel8 = this.handler;
                if (ShapeOptionsPanel8 != null) {
                    flag6 = true;
                } else {
                    flag6 = false;
                }
                if (flag6) {
                    ShapeOptionsPanel8.decrementSize();
                    return;
                }
                return;
            case 3:
                ShapeOptionsPanel ShapeOptionsPanel7 = this.handler;
                if (ShapeOptionsPanel7 != null) {
                    flag6 = true;
                } else {
                    flag6 = false;
                }
                if (flag6) {
                    ShapeOptionsPanel7.incrementSize();
                    return;
                }
                return;
            case 4:
                ShapeOptionsPanel ShapeOptionsPanel0 = this.handler;
                if (ShapeOptionsPanel0 != null) {
                    flag6 = true;
                } else {
                    flag6 = false;
                }
                if (flag6) {
                    ShapeOptionsPanel0.decrementOpacity();
                    return;
                }
                return;
            case 5:
                ShapeOptionsPanel ShapeOptionsPanel5 = this.handler;
                if (ShapeOptionsPanel5 != null) {
                    flag6 = true;
                } else {
                    flag6 = false;
                }
                if (flag6) {
                    ShapeOptionsPanel5.incrementOpacity();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Unknown ids return false; the blend mode has no id here, so it can only be set through
        // setBlendMode().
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
        // No observable fields are registered, since the constructor passes 0 local fields, so
        // there is never a field change to act on.
        return false;
    }
}
