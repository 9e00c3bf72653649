/*
 * Edits a background color with hue, saturation and value bars that all share one ColorData
 * instance. That instance is created in onActivityCreated and seeded from the "backgroundColor"
 * argument. Live changes are forwarded to the listener as previews, and the end of a change is
 * forwarded as a commit. Undo and redo are passed straight through to the listener. setColor only
 * stores the value until the ColorData exists.
 */
package garteto.brushpanel;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.color_picker_lib.colorpicker.ColorData;
import com.renlenex.draw.engine.FloatColor;
import garteto.databinding.ColorPickerBaseBinding;

public class HsvControlsFragment extends Fragment
{
    private ColorPickerBaseBinding binding;
    private HsvControlsListener listener;
    private ColorData colorData;
    /**
     * The last known color; it stays 0 when no arguments bundle is supplied.
     */
    private int backgroundColor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_hsv_controls_background, container, false);
        // Exposes this fragment to the layout's binding expressions as the presenter.
        binding.setPresenter(this);
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Arguments overwrite any value stored by an earlier setColor, so such a value survives
        // only when no arguments bundle is set.
        loadArguments();

        colorData = new ColorData();

        applyColor(backgroundColor);

        colorData.addListener(new ColorData.ColorListener()
        {
            @Override
            public void onColorChanged(int color)
            {
                if (listener != null)
                {
                    listener.onColorPreview(color);
                }
            }

            @Override
            public void onColorChangeEnded(int color, boolean keyboardInput, boolean programmaticChange)
            {
                if (listener != null)
                {
                    listener.onColorCommitted();
                }
            }
        });

        // The three bars are bound to the same ColorData, so they read and write one shared color.
        binding.hueBar.setColorData(colorData);
        binding.saturationBar.setColorData(colorData);
        binding.valueBar.setColorData(colorData);
    }

    private void loadArguments()
    {
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            backgroundColor = arguments.getInt("backgroundColor");
        }
    }

    public void undo()
    {
        if (listener != null)
        {
            listener.onUndo();
        }
    }

    public void redo()
    {
        if (listener != null)
        {
            listener.onRedo();
        }
    }

    public void setListener(HsvControlsListener listener)
    {
        this.listener = listener;
    }

    public void setColor(int color)
    {
        backgroundColor = color;
        // Before onActivityCreated, colorData is null and the color is only remembered.
        if (colorData != null)
        {
            applyColor(color);
            colorData.notifyColorChanged();
        }
    }

    private void applyColor(int color)
    {
        // The NONE sentinel is compared in its ARGB form, so only that exact int takes the white
        // branch.
        if (color == FloatColor.argbOf(FloatColor.NONE))
        {
            // no background color: show white in the picker instead
            colorData.setColor(FloatColor.argbOf(FloatColor.WHITE));
        }
        else
        {
            colorData.setColor(color);
        }
    }

    public interface HsvControlsListener
    {
        void onColorPreview(int color);

        void onColorCommitted();

        void onUndo();

        void onRedo();
    }
}
