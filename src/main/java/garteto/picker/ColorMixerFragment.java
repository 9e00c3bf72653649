/*
 * Runs a colour mixing screen made of a mixer ring, two preview panels for the previous and new
 * colour, a child palette fragment, an eyedropper button and a remove zone, all sharing one
 * ColorData. setColorPicker and the listeners must be set before the view is created, because
 * initViews and setupViews read colorPicker straight away. Colours move by drag and drop: a long
 * click on a palette swatch starts a drag with two text items, the palette colour then the
 * selected colour. A drop on the ring or the new panel makes item 0 the active colour, a drop on
 * the old panel makes it the previous colour, and a drop on the remove zone clears the palette
 * entry named by item 1. Colour pairs and pointer angles are also written to preferences through
 * PreferenceUtils.
 */
package garteto.picker;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.renlenex.color_picker_lib.colorpicker.ColorData;
import com.renlenex.color_picker_lib.colorpicker.MixerRingView;
import com.renlenex.color_picker_lib.colorpicker.TouchListener;
import com.renlenex.color_picker_lib.util.AnimatorUtils;
import com.renlenex.color_picker_lib.util.ColorDragShadowBuilder;
import com.renlenex.color_picker_lib.util.PaletteStore;
import com.renlenex.color_picker_lib.util.PreferenceUtils;
import com.renlenex.color_picker_lib.view.PickedColorPreview;

import garteto.resources.AppResources;

public class ColorMixerFragment extends Fragment {
    private ColorData colorPicker;

    private MixerRingView mixerRing;
    private PickedColorPreview newColorPanel;
    private PickedColorPreview oldColorPanel;
    /**
     * Created with the fragment and kept across view recreations; initViews re-attaches this same
     * instance to the palette container each time.
     */
    private PaletteFragment paletteFragment = new PaletteFragment();


    private ColorData.ColorChangeListener colorSelectedListener;
    /**
     * Read only in setupViews, so it must be set before the view is created to take effect.
     */
    private boolean needsReset;
    /**
     * When true, setupViews asks the ring to redraw after layout instead of setting its colours
     * right away.
     */
    private boolean needsRedraw;
    /**
     * Set by markRestorePending and cleared the first time onViewCreated consumes it, so each call
     * causes one restore.
     */
    boolean restoreOnCreate;



    /**
     * Shown only while a palette drag is in progress. It is hidden again by a drop on it or by the
     * drag-ended event on either panel.
     */
    private View removeZone;

    private ColorData.StringListener eyedropperListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.layout.fragment_color_mixer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupViews(view, savedInstanceState);
        // The restore gives the old panel and the ring the ColorData secondary colour as previous
        // and its main colour as new, then resets the pointer.
        if (restoreOnCreate) {
            restoreOnCreate = false;
            setColors(colorPicker.getSecondaryColor(), colorPicker.getColor());
            mixerRing.setNeedReset(true);
            resetMixer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mixerRing != null) {
            // setupViews copies these two angles into preferences when the view is recreated from
            // this state.
            outState.putFloat("pointerAngleNormalized", mixerRing.getPointerCurrentAngleNormalized());
            outState.putFloat("pointerAngle", mixerRing.getPointerCurrentAngle());
        }
    }

    public void setPaletteListener(PaletteStore paletteListener) {
        paletteFragment.setPaletteStore(paletteListener);
    }

    public void setEyedropperListener(ColorData.StringListener clickListener) {
        this.eyedropperListener = clickListener;
    }

    /** The colour the mixer ring has mixed. */
    public int getColor() {
        return mixerRing.getMixedColor();
    }

    private void initViews(View view) {
        newColorPanel = (PickedColorPreview) view.findViewById(AppResources.id.new_color_panel);
        oldColorPanel = (PickedColorPreview) view.findViewById(AppResources.id.old_color_panel);
        mixerRing = (MixerRingView) view.findViewById(AppResources.id.mixer_ring_view);
        // Palette click: the mixed colour is read before the ring is reset, so the old panel and
        // the ColorData secondary both get the colour mixed before the click, while the clicked
        // colour becomes the new panel colour and the primary.
        paletteFragment.setPaletteListener(new PaletteFragment.PaletteListener() {
            @Override
            public void onColorClick(View v, int color) {
                newColorPanel.setColorWithInterpolationAnimation(color);
                oldColorPanel.setColorWithInterpolationAnimation(mixerRing.getMixedColor());
                colorPicker.setColorAndSecondary(color, mixerRing.getMixedColor());
                colorPicker.notifyColorChangeEnded(true, true);
                mixerRing.setColorsAndReset(mixerRing.getMixedColor(), color);
                if (colorSelectedListener != null) {
                    // The hue comes from colorPicker after setColorAndSecondary has stored the
                    // clicked colour.
                    colorSelectedListener.onColorValuesChanged(color,
                            colorPicker.getHue(), false, false, false);
                }
            }

            @Override
            public void onColorLongClick(View v, int paletteColor, int selectedColor) {
                // A palette value of 0 starts no drag and leaves the remove zone hidden.
                if (paletteColor != 0) {
                    removeZone.setVisibility(View.VISIBLE);
                    AnimatorUtils.loadAndStartAnimator(getActivity(), removeZone, AppResources.anim.shake_view);


                    // Colours travel as decimal strings. For example, colour 12345 becomes "12345"
                    // and Integer.valueOf parses it back on drop. Item 0 is the palette colour,
                    // item 1 the selected colour, and the receivers rely on that order.
                    ClipData.Item previousColorItem = new ClipData.Item(String.valueOf(paletteColor));
                    ClipData.Item activeColorItem = new ClipData.Item(String.valueOf(selectedColor));
                    final String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData(String.valueOf(paletteColor), clipDescription, previousColorItem);
                    dragData.addItem(activeColorItem);


                    // The dimensions are cast to int, so fractional pixel sizes are truncated for
                    // the drag shadow.
                    int mixerShadowWidth = (int) getResources().getDimension(AppResources.dimen.color_mixer_shadow_width);
                    int mixerShadowHeight = (int) getResources().getDimension(AppResources.dimen.color_mixer_shadow_height);
                    int mixerShadowRadius = (int) getResources().getDimension(AppResources.dimen.color_mixer_shadow_radius);

                    ColorDragShadowBuilder shadowBuilder = new ColorDragShadowBuilder(
                            mixerShadowWidth,
                            mixerShadowHeight,
                            mixerShadowRadius,
                            getActivity(), paletteColor);
                    // The drag carries no local state, so every receiver reads the colours from
                    // the ClipData only.
                    v.startDrag(dragData, shadowBuilder, null, 0);
                }
            }
        });

        // Each drag listener returns true for every event, so the view keeps receiving this drag's
        // events, including DROP and DRAG_ENDED.
        oldColorPanel.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return onOldPanelDrag(v, event);
            }
        });
        newColorPanel.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return onNewPanelDrag(v, event);
            }
        });

        removeZone = view.findViewById(AppResources.id.remove_palette);
        removeZone.setVisibility(View.INVISIBLE);
        removeZone.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return onRemoveDrag(v, event);
            }
        });

        // Arguments are handed to the palette only while it is not attached; on later view
        // recreations it keeps the ones it already has.
        if (!paletteFragment.isAdded()) {
            paletteFragment.setArguments(getArguments());
        }
        paletteFragment.setColorPicker(colorPicker);
        // Using replace rather than add keeps a single palette in the container when the view is
        // created again.
        getChildFragmentManager().beginTransaction().replace(AppResources.id.palette_container, paletteFragment).commit();
    }

    public void setPaletteName(String name) {
        if (paletteFragment != null) {
            paletteFragment.setPaletteId(name);
        }
    }

    private void setupViews(View view, Bundle savedInstanceState) {
        final ScrollView scrollView = (ScrollView) view.findViewById(AppResources.id.scrollView);
        oldColorPanel.setColor(colorPicker.getSecondaryColor());
        newColorPanel.setColor(colorPicker.getColor());
        view.findViewById(AppResources.id.eyedropper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eyedropperListener != null) {
                    eyedropperListener.onStringChanged("mixer");
                }
            }
        });
        // Saved angles are copied into preferences, with 0.25 and 0 used when a key is absent from
        // the bundle.
        if (savedInstanceState != null) {
            PreferenceUtils.saveFloatPreference(getContext(), "pointerAngleNormalized", savedInstanceState.getFloat("pointerAngleNormalized", 0.25f));
            PreferenceUtils.saveFloatPreference(getContext(), "pointerAngle", savedInstanceState.getFloat("pointerAngle", 0));
        }
        mixerRing.setColorData(colorPicker);
        mixerRing.setOnColorSelectedListener(colorSelectedListener);
        mixerRing.measure(View.MeasureSpec.AT_MOST, View.MeasureSpec.AT_MOST);
        if (needsRedraw) {
            mixerRing.setNeedReDrawAfterLayout(true);
        } else {
            // Without a pending redraw, the ring takes the ColorData secondary colour as previous
            // and its main colour as new right away.
            mixerRing.setColorsAndReset(colorPicker.getSecondaryColor(), colorPicker.getColor());
        }
        mixerRing.setNeedReset(needsReset);

        TouchListener touchListener = new TouchListener() {
            @Override
            public void onTouchStart() {
                // Once the ring is touched, the enclosing ScrollView stops intercepting the
                // gesture, so dragging the pointer does not scroll the page.
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        };
        mixerRing.setTouchListener(touchListener);
        mixerRing.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return onMixerDrag(v, event);
            }
        });
    }

    public void setColorPicker(ColorData colorPicker) {
        this.colorPicker = colorPicker;
    }

    /**
     * Item 0 becomes the new colour, and the colour the new panel showed before becomes the
     * previous one. The new panel is updated last, so every earlier step still reads its old
     * colour.
     */
    private void applyDroppedColor(DragEvent event) {
        final String clipdataText = event.getClipData().getItemAt(0).getText().toString();
        // Text that is not a decimal integer makes Integer.valueOf throw NumberFormatException.
        int colorNew = Integer.valueOf(clipdataText);
        PreferenceUtils.saveIntPreference(getContext(), "previousColor", newColorPanel.getColor());
        PreferenceUtils.saveIntPreference(getContext(), "activeColor", colorNew);
        oldColorPanel.setColorWithInterpolationAnimation(newColorPanel.getColor());
        mixerRing.setColorsAndReset(newColorPanel.getColor(), colorNew);
        colorPicker.setColorAndSecondary(colorNew, newColorPanel.getColor());
        newColorPanel.setColorWithInterpolationAnimation(colorNew);
    }

    /**
     * Only the previous colour changes here: the new panel, the ColorData main colour and the
     * activeColor preference keep their values.
     */
    private void applyDroppedPreviousColor(DragEvent event) {
        final String clipdataText = event.getClipData().getItemAt(0).getText().toString();
        int colorPrevious = Integer.valueOf(clipdataText);
        PreferenceUtils.saveIntPreference(getContext(), "previousColor", colorPrevious);
        oldColorPanel.setColorWithInterpolationAnimation(colorPrevious);
        mixerRing.setColorsAndReset(colorPrevious, newColorPanel.getColor());
        colorPicker.setSecondaryColor(colorPrevious);
    }

    public boolean onRemoveDrag(View v, DragEvent event) {
        final int action = event.getAction();

        switch (action) {

            case DragEvent.ACTION_DROP: {
                // Item 1 is the selected colour from the long click, and its value is what
                // clearColorAt receives.
                final String text = event.getClipData().getItemAt(1).getText().toString();
                int activeColor = Integer.valueOf(text);
                if (paletteFragment != null) {
                    paletteFragment.clearColorAt(activeColor);
                }
                removeZone.setVisibility(View.INVISIBLE);
                // The palette is saved after the entry is cleared, so the stored palette reflects
                // the removal.
                paletteFragment.savePalette();
                break;
            }
            default:
                break;
        }
        return true;
    }

    public boolean onMixerDrag(View v, DragEvent event) {
        final int action = event.getAction();

        switch (action) {
            case DragEvent.ACTION_DROP:
                // The drop point is in the ring view's own coordinates, measured against the
                // centre of its width and height.
                float eventX = event.getX();
                float eventY = event.getY();
                // Example: a 200x200 ring with inner radius 60 and outer radius 90 has its centre
                // at (100,100). A drop at (100,20) is 80 away, and 6400 is above 3600 and within
                // 8100, so it is applied. A drop at the centre gives 0 and is ignored.
                float ring_inner_radius = mixerRing.getMixerRingInnerRadius();
                float ring_outer_radius = mixerRing.getMixerRingOuterRadius();
                // Accept the drop only on the ring between its inner and outer radius
                if ((Math.pow(eventX - (mixerRing.getWidth() / 2), 2) +
                        Math.pow(eventY - (mixerRing.getHeight() / 2), 2)) > Math.pow(ring_inner_radius, 2)) {
                    if ((Math.pow(eventX - (mixerRing.getWidth() / 2), 2) +
                            Math.pow(eventY - (mixerRing.getHeight() / 2), 2)) <= Math.pow(ring_outer_radius, 2)) {
                        applyDroppedColor(event);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public boolean onOldPanelDrag(View v, DragEvent event) {

        final int action = event.getAction();

        switch (action) {

            case DragEvent.ACTION_DROP:
                applyDroppedPreviousColor(event);
                break;

            // When the drag ends, the remove zone is hidden and the palette refreshed, whether or
            // not any drop happened.
            case DragEvent.ACTION_DRAG_ENDED:
                removeZone.setVisibility(View.INVISIBLE);
                paletteFragment.refreshPalette();
                break;

            default:
                break;
        }
        return true;
    }

    public boolean onNewPanelDrag(View v, DragEvent event) {

        final int action = event.getAction();

        switch (action) {

            case DragEvent.ACTION_DROP: {
                applyDroppedColor(event);
                break;
            }

            case DragEvent.ACTION_DRAG_ENDED:
                removeZone.setVisibility(View.INVISIBLE);
                paletteFragment.refreshPalette();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * The two colour arguments are not used; the restore in onViewCreated takes both colours from
     * colorPicker instead.
     */
    public void markRestorePending(int color1, int color2) {
        restoreOnCreate = true;
    }

    /**
     * The null checks let this run before the view exists, in which case only the two preferences
     * are written.
     */
    public void setColors(int previousColor, int newColor) {
        if (oldColorPanel != null) {
            oldColorPanel.setColor(previousColor);
        }
        if (newColorPanel != null) {
            newColorPanel.setColor(newColor);
        }
        if (mixerRing != null) {
            mixerRing.setColors(previousColor, newColor);
        }
        PreferenceUtils.saveIntPreference(getContext(), "previousColor", previousColor);
        PreferenceUtils.saveIntPreference(getContext(), "activeColor", newColor);
    }

    /**
     * mixerRing is set only in initViews, so this and getColor are usable only once the view has
     * been created.
     */
    public int getMixedColor() {
        return mixerRing.getMixedColor();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setColorSelectedListener(ColorData.ColorChangeListener colorSelectedListener) {
        this.colorSelectedListener = colorSelectedListener;
    }

    public void setNeedRedraw(boolean needRedraw) {
        this.needsRedraw = needRedraw;
    }

    public void setNeedReset(boolean needReset) {
        this.needsReset = needReset;
    }

    /**
     * Does nothing before the view is created, since mixerRing is still null.
     */
    public void resetMixer() {
        if (mixerRing != null) {
            mixerRing.resetPointer();
        }
    }
}
