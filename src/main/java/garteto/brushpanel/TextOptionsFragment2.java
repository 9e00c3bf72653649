/*
 * Full settings panel for the text tool: a font preview field, size and opacity seek bars with
 * step buttons, and a draw/erase mode choice. onViewCreated looks up the views and wires their
 * listeners. onStart then binds to the active font family c, reads its "size" and "opacity" styles
 * into d and e, and loads them into the bars, the preview and the labels through refreshControls.
 * Bar drags change a style live but commit it, notify the parent DrawingMainFragment and record a
 * count in g only on release; step buttons do all of that at once. The mode radios apply the blend
 * mode to the drawing engine f and to the font library.
 */
package garteto.brushpanel;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.FileUtils2;
import com.renlenex.draw.util.math.MathUtils;

import garteto.drawable.CheckerboardTrackDrawable;
import garteto.drawable.PointedTrackDrawable;
import garteto.drawable.BlendThumbDrawable;
import garteto.library.FontLibrary;
import garteto.library.ToolUsage;
import garteto.text.FontFamily;
import garteto.property.FloatRangeProperty;
import garteto.drawui.ProgressCurves;
import garteto.drawui.SwipeDismissTouchListener;

public class TextOptionsFragment2 extends BaseToolFragment implements FontFamily.FontFamilyListener
{
    /**
     * Active font family, registered as a listener from onStart until onDestroy or until a later
     * onStart swaps it.
     */
    private FontFamily c;
    /**
     * The "size" (d) and "opacity" (e) styles of c; refreshControls reads both, and the bars and
     * step buttons write them.
     */
    private FloatRangeProperty d, e;
    /**
     * Set in onStart and cleared in onStop, so the mode radios do nothing while the fragment is
     * stopped.
     */
    private DrawingEngine f;
    private ToolUsage g;

    /**
     * h drives d (size) and i drives e (opacity).
     */
    private SeekBar h;
    private SeekBar i;

    private EditText j;

    /**
     * Draw and erase radio buttons, synced to the engine's blend mode in onStart.
     */
    private RadioButton q, r;

    /**
     * k and l step d down and up, m and n step e down and up; o and p show the two values.
     */
    private ImageButton k, l, m, n;
    private TextView o, p;

    /**
     * Pixel range for the preview text size; refreshControls maps d onto it.
     */
    private float a;
    private float b;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        a = getResources().getDimension(R.dimen.text_tool_minimum_preview_text_size);
        b = getResources().getDimension(R.dimen.text_tool_maximum_preview_text_size);
    }

    /**
     * Back returns to the collapsed text panel, passing false as the last argument where the
     * collapse button and the swipe pass true.
     */
    @Override
    public boolean consumesBack()
    {
        ((DrawingMainFragment)getParentFragment()).showTextCollapsedPanel(null, "full_settings", false);
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Looked up on every start; the host activity must be a DrawingActivity.
        f = ((DrawingActivity)getActivity()).getDrawingEngine();
        g = ((DrawingActivity)getActivity()).getPresetStore();
        final FontLibrary fontLibrary = ((DrawingActivity)getActivity()).getAssetManager();
        if (fontLibrary != null)
        {
            // Unregisters from the family bound on the previous start before binding the active
            // one, so the fragment listens to one family at a time.
            if (c != null)
            {
                c.removeListener(this);
            }
            c = fontLibrary.getFonts().get(fontLibrary.getActiveIndex());
            if (c != null)
            {
                c.addListener(this);
                d = c.findStyle("size");
                e = c.findStyle("opacity");

                // The value from interpolate(0, 1) is scaled by the bar's max, e.g. 0.25 with a
                // max of 100 gives progress 25.
                float sizeFraction = d.interpolate(0, 1);
                h.setProgress((int)(sizeFraction * h.getMax()));
                // setProgress fires the bar listeners, which write the value back only for user changes.
                i.setProgress((int) (e.interpolate(0, 1) * i.getMax()));
                j.setTypeface(c.getTypeface(getActivity()));
                // Setting the text fires the watcher below, which stores the display name on c as
                // its override name.
                j.setText(c.getDisplayName());
                // Runs after both bars are set, so the labels, buttons and preview match the
                // loaded styles.
                refreshControls();
            }
        }

        if (f != null)
        {
            // The blend mode arrives through a callback; only draw and erase change the radios,
            // and any other mode leaves them as they were.
            f.applyCommand(Command.getTextBrushBlendMode(new Callback2<BlendMode>() {
                @Override
                public void accept(BlendMode result)
                {
                    if (result == BlendMode.BRUSH_DRAW)
                    {
                        q.setChecked(true);
                        r.setChecked(false);
                    }
                    else if (result == BlendMode.BRUSH_ERASE)
                    {
                        q.setChecked(false);
                        r.setChecked(true);
                    }
                }
            }));
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (j != null)
        {
            // Closes any soft keyboard opened for the preview field.
            FileUtils2.hideKeyboard(j);
        }

        f = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Detaches the listener so the family no longer calls back into a destroyed fragment.
        if (c != null)
        {
            c.removeListener(this);
            c = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_expanded_text_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        View actionBarCollapse = view.findViewById(R.id.btn_collapse);
        if (actionBarCollapse != null)
        {
            actionBarCollapse.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((DrawingMainFragment)getParentFragment()).showTextCollapsedPanel(null, "full_settings", true);
                }
            });
        }

        View actionBarBack = view.findViewById(R.id.btn_back);
        if (actionBarBack != null)
        {
            // The back button opens the expanded text panel rather than the collapsed one.
            actionBarBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((DrawingMainFragment)getParentFragment()).showTextExpandedPanel(true, "full_settings");
                }
            });
        }

        View layoutTextOptions = view.findViewById(R.id.layout_text_options);

        if (layoutTextOptions != null)
        {
            // Swiping down collapses the panel like the collapse button; swiping up does nothing.
            layoutTextOptions.setOnTouchListener(new SwipeDismissTouchListener(getContext())
            {
                @Override
                public void onSwipeUp()
                {

                }

                @Override
                public void onSwipeDown()
                {
                    ((DrawingMainFragment)getParentFragment()).showTextCollapsedPanel(null, "full_settings", true);
                }
            });
        }

        RadioGroup rg_textMode = (RadioGroup)view.findViewById(R.id.rg_text_mode);
        rg_textMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                // The listener can fire after the activity is gone or while the fragment is
                // stopped (f null); the change is then dropped without reaching the engine.
                if (getActivity() != null)
                {
                    final FontLibrary fontLibrary = ((DrawingActivity)getActivity()).getAssetManager();
                    if (f == null || fontLibrary == null)
                    {
                        return;
                    }

                    // Each mode is set in the engine and in the font library, reported to the
                    // parent with its key, and flagged in g under the same key.
                    if (checkedId == R.id.rb_text_mode_draw)
                    {
                        f.applyCommand(Command.setTextBrushBlendMode(BlendMode.BRUSH_DRAW));
                        
                        fontLibrary.setBlendMode(BlendMode.BRUSH_DRAW);
                        
                        ((DrawingMainFragment)getParentFragment()).sendFullSettingsChanged("draw_mode");
                        g.setFlag("draw_mode", true);
                    }
                    else if (checkedId == R.id.rb_text_mode_erase)
                    {
                        f.applyCommand(Command.setTextBrushBlendMode(BlendMode.BRUSH_ERASE));
                        
                        fontLibrary.setBlendMode(BlendMode.BRUSH_ERASE);
                        
                        ((DrawingMainFragment)getParentFragment()).sendFullSettingsChanged("erase_mode");
                        
                        g.setFlag("erase_mode", true);
                    }
                }
            }
        });

        q = (RadioButton)view.findViewById(R.id.rb_text_mode_draw);
        r = (RadioButton)view.findViewById(R.id.rb_text_mode_erase);

        k = (ImageButton)view.findViewById(R.id.btn_decrement_size);
        l = (ImageButton)view.findViewById(R.id.btn_increment_size);

        m = (ImageButton)view.findViewById(R.id.btn_decrement_opacity);
        n = (ImageButton)view.findViewById(R.id.btn_increment_opacity);

        o = (TextView)view.findViewById(R.id.size_label);
        p = (TextView)view.findViewById(R.id.opacity_label);

        // Each step button moves the value by one from getRoundedValue, e.g. 12 becomes 11. It
        // then commits, refreshes the controls, notifies the parent and stores the new count under
        // the style's name.
        k.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (d != null)
                {
                    d.setValue(d.getRoundedValue() - 1);
                    d.commit();
                    refreshControls();
                    ((DrawingMainFragment)getParentFragment()).sendFullSettingsChanged(d.name);
                    g.setCount(d.name, (int) d.getRoundedValue());
                }
            }
        });

        l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (d != null)
                {
                    d.setValue(d.getRoundedValue() + 1);
                    d.commit();
                    refreshControls();
                    ((DrawingMainFragment)getParentFragment()).sendFullSettingsChanged(d.name);
                    g.setCount(d.name, (int) d.getRoundedValue());
                }
            }
        });

        // The same steps as the size buttons, applied to opacity e.
        m.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (e != null)
                {
                    e.setValue(e.getRoundedValue() - 1);
                    e.commit();
                    refreshControls();
                    ((DrawingMainFragment)getParentFragment()).sendFullSettingsChanged(e.name);
                    g.setCount(e.name, (int) e.getRoundedValue());
                }
            }
        });

        n.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (e != null)
                {
                    e.setValue(e.getRoundedValue() + 1);
                    e.commit();
                    refreshControls();
                    ((DrawingMainFragment)getParentFragment()).sendFullSettingsChanged(e.name);
                    g.setCount(e.name, (int) e.getRoundedValue());
                }
            }
        });

        j = (EditText) view.findViewById(R.id.font_preview);
        j.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit replaces the font family's override name with the field's full text.
                if (c != null) {
                    c.setOverrideName(j.getEditableText().toString());
                }
            }
        });

        // Each bar gets its own thumb, whose blend fraction follows the bar's position.
        final BlendThumbDrawable sizeThumb = new BlendThumbDrawable(getActivity());
        final BlendThumbDrawable opacityThumb = new BlendThumbDrawable(getActivity());

        h = (SeekBar)view.findViewById(R.id.size_seekBar);

        h.setProgressDrawable(new PointedTrackDrawable(getActivity()));
        h.setThumb(sizeThumb);
        ViewCompat.setTransitionName(h, "seekBar_size");

        i = (SeekBar)view.findViewById(R.id.opacity_seekBar);

        i.setProgressDrawable(new CheckerboardTrackDrawable(getActivity()));
        i.setThumb(opacityThumb);
        ViewCompat.setTransitionName(i, "seekBar_opacity");

        h.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b)
            {
                // The thumb follows every change, including those from setProgress in onStart, but
                // the style is written only when the user moved the bar (b). The new value is the
                // linear point between minimum and maximum, e.g. minimum 1, maximum 100 and
                // progress 50 of 100 give 50.5.
                float fraction = (float) seekBar.getProgress() / seekBar.getMax();
                sizeThumb.setBlendFraction(fraction);
                if (d != null && b) {
                    d.setValue(MathUtils.lerp(d.minimum, d.maximum, ((float) progress) / seekBar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Commit, notification and count wait for release, so one drag produces one of
                // each.
                if (d != null)
                {
                    d.commit();
                    ((DrawingMainFragment)getParentFragment()).sendFullSettingsChanged(d.name);
                    g.setCount(d.name, (int) d.getRoundedValue());
                }
            }
        });

        i.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b)
            {
                float fraction = (float) seekBar.getProgress() / seekBar.getMax();
                opacityThumb.setBlendFraction(fraction);
                // The same mapping as the size bar, applied to opacity e.
                if (e != null && b) {
                    e.setValue(MathUtils.lerp(e.minimum, e.maximum, ((float) progress) / seekBar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (e != null)
                {
                    e.commit();
                    ((DrawingMainFragment)getParentFragment()).sendFullSettingsChanged(e.name);
                    g.setCount(e.name, (int) e.getRoundedValue());
                }
            }
        });
    }

    /**
     * Adding or removing a style on the family refreshes the controls.
     */
    @Override
    public void onStyleAdded(FontFamily sender, FloatRangeProperty property)
    {
        refreshControls();
    }

    @Override
    public void onStyleRemoved(FontFamily sender, FloatRangeProperty property)
    {
        refreshControls();
    }

    @Override
    public void onNameChanged(String newName)
    {
    }

    /**
     * Brings the views up to date with d and e. Minus buttons are enabled only above the minimum
     * and plus buttons only below the maximum. The preview text size is d mapped into the a to b
     * pixel range, the labels show the rounded values, and both bars are updated through
     * ProgressCurves.
     */
    private void refreshControls()
    {
        if (k != null)
        {
            // At a rounded size equal to d.minimum, e.g. 1 with a minimum of 1, k is disabled, so
            // a step cannot go below the range.
            k.setEnabled(d.getRoundedValue() > d.minimum);
        }
        if (l != null)
        {
            l.setEnabled(d.getRoundedValue() < d.maximum);
        }
        if (m != null)
        {
            m.setEnabled(e.getRoundedValue() > e.minimum);
        }
        if (n != null)
        {
            n.setEnabled(e.getRoundedValue() < e.maximum);
        }

        if (j != null)
        {
            j.setTextSize(TypedValue.COMPLEX_UNIT_PX, d.interpolate(a, b));
        }

        if (o != null)
        {
            o.setText(getString(R.string.brush_size_pixels, (int) d.getRoundedValue()));
        }
        if (p != null)
        {
            p.setText(getString(R.string.gen_opacity_number, (int) e.getRoundedValue()));
        }
        if (e != null)
        {
            ProgressCurves.setLinearProgress(i, e);
        }
        if (d != null)
        {
            ProgressCurves.setLinearProgress(h, d);
        }
    }
}
