/*
 * Hosts three swappable color-control panels (a hue ring with a saturation/value triangle or
 * diamond, RGB bars, and HSV bars), a popup list that picks which panel is shown, "old" and "new"
 * color previews, and a child PaletteFragment. Every bar and shape edits the one shared ColorData
 * that the host passes in through setColorPicker. That must happen before onActivityCreated,
 * because setupControls registers this fragment as its listener there. ColorData then calls
 * onColorChanged and onColorChangeEnded, which repaint the new preview and forward the color to
 * changeListener. A long-press on a palette swatch starts a drag that carries the color and its
 * slot index: dropping it on the new preview adopts that color, and dropping it on the remove
 * target empties the slot.
 */
package garteto.picker;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlenex.color_picker_lib.colorpicker.BlueBarView;
import com.renlenex.color_picker_lib.colorpicker.ColorData;
import com.renlenex.color_picker_lib.colorpicker.GreenBarView;
import com.renlenex.color_picker_lib.colorpicker.HueBarView;
import com.renlenex.color_picker_lib.colorpicker.HueRingView;
import com.renlenex.color_picker_lib.colorpicker.RedBarView;
import com.renlenex.color_picker_lib.colorpicker.SaturationBarView;
import com.renlenex.color_picker_lib.colorpicker.SaturationValueDiamondView;
import com.renlenex.color_picker_lib.colorpicker.SaturationValueTriangleView;
import com.renlenex.color_picker_lib.colorpicker.ValueBarView;
import com.renlenex.color_picker_lib.colorpicker.TouchListener;
import com.renlenex.color_picker_lib.util.AnimatorUtils;
import com.renlenex.color_picker_lib.util.PaletteStore;
import com.renlenex.color_picker_lib.util.ColorDragShadowBuilder;
import com.renlenex.color_picker_lib.view.PickedColorPreview;

import java.util.ArrayList;
import java.util.Arrays;

import garteto.adapter.ColorPickerAdapter;
import garteto.resources.R;

/**
 * Implements ColorData.ColorListener so that edits made by any bar reach the previews and the
 * host's change listener.
 */
public class ArgbPickerFragment
        extends Fragment
        implements ColorData.ColorListener {

    /**
     * Read from preferences in onCreateView (default true). bindColorBars uses it to choose
     * whether the triangle or the diamond view is bound and shown.
     */
    private boolean useTriangle;

    /**
     * Index of the visible panel as used by updateControlsVisibility: 0 is the ring panel, 1 is
     * RGB, 2 is HSV. It is persisted under "pickerRGBHSV".
     */
    private int selectedPickerType;

    private ColorData.ColorChangeListener changeListener;
    private ColorData.StringListener actionListener;

    /**
     * Each panel has its own old/new preview pair. These two fields point at the pair of the
     * currently visible panel and are re-pointed whenever the panel changes.
     */
    private PickedColorPreview oldColorPanel;
    private PickedColorPreview newColorPanel;

    private ColorData colorPicker;

    /**
     * Created with the fragment, so setPaletteStore and setPaletteId can forward to it before any
     * view exists.
     */
    private PaletteFragment paletteFragment=new PaletteFragment();

    private ColorPickerAdapter pickerTypeAdapter;
    /**
     * Labels from the string array; a label's position is the same index stored in
     * selectedPickerType.
     */
    private ArrayList pickerTypes;
    private ListPopupWindow pickerPopup;

    private View pickerSelector;
    private TextView selectedPickerText;

    private View hsvControlsContainer;
    private View rgbControlsContainer;
    private View pickerControlsContainer;

    private View pickerControls;
    private View hsvControls;
    private View rgbControls;

    private SharedPreferences preferences;
    private ScrollView scrollView;

    /**
     * Drop target for deleting a palette color. It is made visible only while a swatch is being
     * long-press dragged, and hidden again on drop or when the drag ends.
     */
    private View removePalette;

    public void setChangeListener(ColorData.ColorChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setActionListener(ColorData.StringListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are loaded here, before any other callback uses them;
        // updateControlsVisibility later writes the panel choice through the same instance.
        preferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
        useTriangle=preferences.getBoolean(getString(R.string.preference_switch_triangle), true);
        return inflater.inflate(R.layout.fragment_color_rgb_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rgbControlsContainer=view.findViewById(R.id.rgb_controls_container);
        hsvControlsContainer=view.findViewById(R.id.hsv_controls_container);
        pickerControlsContainer=view.findViewById(R.id.picker_controls_container);

        selectedPickerText     = (TextView) view.findViewById(R.id.selected_picker_hsb_hsv);
        pickerSelector = view.findViewById(R.id.select_picker_hsb_hsv);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        removePalette = view.findViewById(R.id.remove_palette);

        hsvControls=view.findViewById(R.id.hsv_controls);
        rgbControls=view.findViewById(R.id.rgb_controls);
        pickerControls=view.findViewById(R.id.picker_controls);

        // All three panels start hidden; setupPickerTypeSpinner then shows only the stored choice.
        rgbControlsContainer.setVisibility(View.GONE);
        hsvControlsContainer.setVisibility(View.GONE);
        pickerControlsContainer.setVisibility(View.GONE);


        pickerSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickerTypes();
            }
        });

        // Only drops are acted on; onRemoveDrag returns true for every event, so the view keeps
        // receiving the whole drag.
        view.findViewById(R.id.remove_palette).setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                return onRemoveDrag(view, dragEvent);
            }
        });

        view.findViewById(R.id.eyedropper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEyedropperClick();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupControls and setupPalette both dereference colorPicker, so the host must have
        // called setColorPicker by now. setupControls also creates pickerPopup, which
        // showPickerTypes needs.
        setupControls();
        setupPalette();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup is closed on pause so it is not left showing while the fragment is not active.
        if(pickerPopup != null && pickerPopup.isShowing()) {
            pickerPopup.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final View view = getView();
        if (view != null) {
            // Waits for the first layout after the configuration change, then re-shows an open
            // popup so it is placed against the anchor's new position. The listener removes
            // itself, so this runs once per change.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(pickerPopup != null && pickerPopup.isShowing()) {
                        pickerPopup.dismiss();
                        pickerPopup.show();
                    }
                }
            });
        }
    }

    public void onEyedropperClick() {
        if(actionListener != null) {
            // The "picker" string is the only signal sent; what the host does with it happens
            // outside this fragment.
            this.actionListener.onStringChanged("picker");
        }
    }

    public void showPickerTypes() {
        // Highlights the current choice before the list is shown.
        pickerPopup.setSelection(selectedPickerType);
        pickerPopup.show();
        // Padding is applied after show() because ListPopupWindow creates its list view when it is
        // shown.
        int padding = (int)getActivity().getResources().getDimension(R.dimen.color_picker_popup_padding);
        pickerPopup.getListView().setPadding(0, padding, 0, padding);
    }

    public void setPaletteStore(PaletteStore paletteStore) {
        paletteFragment.setPaletteStore(paletteStore);
    }

    /**
     * Bound to all three panels in turn, so every preview pair gets its click and drag listeners.
     * The fields end up on pickerControls, and setupPickerTypeSpinner then re-points them to
     * whichever panel was stored.
     */
    private void setupControls() {
        colorPicker.addListener(this);
        bindColorBars();
        bindColorPanels(hsvControls);
        bindColorPanels(rgbControls);
        bindColorPanels(pickerControls);

        setupPickerTypeSpinner();

    }


    /**
     * Re-syncs both previews with ColorData, then asks ColorData to report the end of a change
     * with both flags false. Each step is skipped if its target has not been set yet.
     */
    public void refreshColors() {

        if(colorPicker != null) {
            if(oldColorPanel != null)
              oldColorPanel.setColor(colorPicker.getSecondaryColor());

            if(newColorPanel != null)
              newColorPanel.setColor(colorPicker.getColor());

            colorPicker.notifyColorChangeEnded(false, false);
        }

    }

    public void setColorPicker(ColorData colorPicker) {
        this.colorPicker=colorPicker;
    }

    private void setupPickerTypeSpinner() {

        //initialize picker types
        pickerTypes = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.spinner_color_picker_types)));

        //set adapter
        pickerTypeAdapter = new ColorPickerAdapter(getActivity(), pickerTypes);

        // The stored index is used directly with pickerTypes.get, so it must stay within the
        // string array's length.
        selectedPickerType=preferences.getInt("pickerRGBHSV", 0);
        updateControlsVisibility(selectedPickerType);

        pickerTypeAdapter.setSelectedPosition(selectedPickerType);
        selectedPickerText.setText(pickerTypes.get(selectedPickerType).toString());

        pickerPopup = new ListPopupWindow(getActivity());
        pickerPopup.setAnchorView(pickerSelector);
        pickerPopup.setAdapter(pickerTypeAdapter);
        pickerPopup.setWidth(getActivity().getResources().
            getDimensionPixelSize(R.dimen.popup_window_width));
        pickerPopup.setHeight(getActivity().getResources().
            getDimensionPixelSize(R.dimen.popup_window_height));
        // Negative offsets move the popup up and to the left of its anchor.
        pickerPopup.setVerticalOffset(-(int)getResources().
            getDimension(R.dimen.color_picker_popup_v_offset));
        pickerPopup.setHorizontalOffset(-(int)getResources().
            getDimension(R.dimen.color_picker_popup_h_offset));
        pickerPopup.setBackgroundDrawable(getActivity().getResources().
            getDrawable(R.drawable.rounded_corners_white_background));

        pickerPopup.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long longId) {

                // Selecting an item updates the highlight, the label and the stored index, then
                // swaps panels (which also persists the choice) before redrawing and closing the
                // list.
                pickerTypeAdapter.setSelectedPosition(position);
                        selectedPickerText.setText(pickerTypes.get(position).toString());
                selectedPickerType=position;

                updateControlsVisibility(position);
                pickerTypeAdapter.notifyDataSetChanged();
                pickerPopup.dismiss();
            }
        });

    }

    /**
     * Makes the secondary ("old") color current again; true, true are the same flags used after a
     * palette tap.
     */
    public void resetToOldColor() {
        colorPicker.setColor(colorPicker.getSecondaryColor());

        colorPicker.notifyColorChangeEnded(true, true);
    }

    /**
     * Handles drops on a new preview. The first clip item is the color written by onColorLongClick
     * as a decimal string; opaque colors are negative, for example opaque white arrives as "-1".
     * The old preview animates to the color that was current, and ColorData then takes the dropped
     * color with the former current as its secondary. For example, with red current and blue
     * dropped: new becomes blue and old becomes red.
     */
    public boolean onNewColorDrag(View view,DragEvent dragEvent) {

        switch (dragEvent.getAction()){
            case DragEvent.ACTION_DROP:
                ClipData.Item item=dragEvent.getClipData().getItemAt(0);
                String cString    =item.getText().toString();
                int    cInt    =Integer.valueOf(cString);

                oldColorPanel.setColorWithInterpolationAnimation(colorPicker.getColor());

                colorPicker.setColorAndSecondary(cInt,colorPicker.getColor());

                colorPicker.notifyColorChangeEnded(true, true);
                break;
            // The drag has finished, whether or not it was dropped here. The remove target is
            // hidden and the palette redrawn so the dragged swatch's state is shown again.
            case DragEvent.ACTION_DRAG_ENDED:
                removePalette.setVisibility(View.INVISIBLE);
                paletteFragment.refreshPalette();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The second clip item holds the swatch's adapter position. That slot is zeroed, which the
     * palette treats as empty, and the palette is saved at once.
     */
    public boolean onRemoveDrag(View view,DragEvent dragEvent) {

        switch (dragEvent.getAction()){
            case DragEvent.ACTION_DROP:
                ClipData.Item item=dragEvent.getClipData().getItemAt(1);
                String cString    =item.getText().toString();
                int pos =Integer.valueOf(cString);
                if(paletteFragment!=null){
                    paletteFragment.clearColorAt(pos);
                }
                removePalette.setVisibility(View.INVISIBLE);
                paletteFragment.savePalette();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sets the preview fields to this panel's pair and wires the pair. Tapping old calls
     * resetToOldColor; dropping on new calls onNewColorDrag.
     */
    private void bindColorPanels(View v) {
        oldColorPanel = (PickedColorPreview) v.findViewById(R.id.old_color_panel);
        oldColorPanel.setColor(colorPicker.getSecondaryColor());
        oldColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToOldColor();
            }
        });

        newColorPanel = (PickedColorPreview) v.findViewById(R.id.new_color_panel);
        newColorPanel.setColor(colorPicker.getColor());
        newColorPanel.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                return onNewColorDrag(view,dragEvent);
            }
        });
    }

    private void setupPalette() {
        // A tap on a filled swatch behaves like a drop on the new preview: the old preview
        // animates to the current color, the swatch color becomes current, and the former current
        // becomes secondary. The host is then told, with the last flag false, marking a finished
        // change rather than a live one.
        paletteFragment.setPaletteListener(new PaletteFragment.PaletteListener() {
            @Override
            public void onColorClick(View colorView, int color) {
                oldColorPanel.setColorWithInterpolationAnimation(colorPicker.getColor());

                colorPicker.setColorAndSecondary(color, colorPicker.getColor());

                colorPicker.notifyColorChangeEnded(true, true);

                if(changeListener != null) {
                    changeListener.onColorValuesChanged(colorPicker.getColor(), colorPicker.getHue(), false, false, false);
                }
            }

            @Override
            public void onColorLongClick(View colorView, int color, int clippedOutSize) {
                // A color of 0 means an empty slot, so empty swatches cannot be dragged.
                if(color!=0){
                    removePalette.setVisibility(View.VISIBLE);
                    AnimatorUtils.loadAndStartAnimator(getActivity(), removePalette, R.anim.shake_view);
                    // The clip carries two plain-text items, in an order the drop handlers depend
                    // on: index 0 is the color (read by onNewColorDrag) and index 1 is the slot
                    // position (read by onRemoveDrag).
                    ClipData.Item item = new ClipData.Item(String.valueOf(color));
                    ClipData.Item iLocation = new ClipData.Item(String.valueOf(clippedOutSize));

                    String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};

                    ClipData dragData = new ClipData(String.valueOf(color), mimeTypes, item);
                    dragData.addItem(iLocation);

                    colorView.startDrag(dragData,
                        new ColorDragShadowBuilder(
                            getResources().getDimensionPixelSize(
                                R.dimen.rgb_picker_item_shadow_width),
                            getResources().
                                getDimensionPixelSize(
                                    R.dimen.rgb_picker_item_shadow_height),
                            getResources().getDimensionPixelSize(
                                R.dimen.rgb_picker_item_shadow_radius),
                            getActivity(),color), null, 0);
                }
            }
        });

        // Arguments are copied only while the palette is not yet added. They supply the palette id
        // and storage key that PaletteFragment reads in onViewCreated.
        if (!paletteFragment.isAdded()) {
            paletteFragment.setArguments(getArguments());
        }
        paletteFragment.setColorPicker(colorPicker);

        // replace rather than add, so running this again swaps the palette in place instead of
        // stacking a second copy.
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.palette_container, paletteFragment)
            .commit();
    }

    public void setPaletteId(String paletteId) {
        if(paletteFragment != null) {
            paletteFragment.setPaletteId(paletteId);
        }
    }

    /**
     * Connects every bar and shape in all three panels to the same ColorData, so an edit in one
     * panel shows in the others when they are switched.
     */
    private void bindColorBars() {
        SaturationValueTriangleView saturationValueTriangleView =
            (SaturationValueTriangleView) pickerControls.findViewById(R.id.saturation_value_bar_triangle);

        SaturationValueDiamondView saturationValueDiamondView =
            (SaturationValueDiamondView) pickerControls.findViewById(R.id.saturation_value_bar_diamond);


        HueRingView hueBarView=(HueRingView)pickerControls.findViewById(R.id.hue_wheel_bar);

        RedBarView redBarView=(RedBarView)rgbControls.findViewById(R.id.red_bar);

        GreenBarView greenBarView=(GreenBarView)rgbControls.findViewById(R.id.green_bar);

        BlueBarView blueBarView=(BlueBarView)rgbControls.findViewById(R.id.blue_bar);

        HueBarView hueBarView2=(HueBarView)hsvControls.findViewById(R.id.hue_bar);

        SaturationBarView saturationBarView=(SaturationBarView)hsvControls.findViewById(R.id.saturation_bar);

        ValueBarView valueBarView=(ValueBarView)hsvControls.findViewById(R.id.value_bar);

        // Only one of triangle or diamond is bound and made visible; the other keeps its layout
        // visibility. Both still receive the touch listener below.
        if(useTriangle) {
            saturationValueTriangleView.setColorData(colorPicker);
            saturationValueTriangleView.setVisibility(View.VISIBLE);
        }
        else {
            saturationValueDiamondView.setColorData(colorPicker);
            saturationValueDiamondView.setVisibility(View.VISIBLE);
        }
        hueBarView.setColorData(colorPicker);
        redBarView.setColorData(colorPicker);
        greenBarView.setColorData(colorPicker);
        blueBarView.setColorData(colorPicker);
        hueBarView2.setColorData(colorPicker);
        saturationBarView.setColorData(colorPicker);
        valueBarView.setColorData(colorPicker);

        // As soon as a control is touched, the enclosing ScrollView is told not to intercept the
        // gesture. Without this, a vertical drag on a bar would scroll the page instead of
        // changing the color.
        TouchListener touchListener = new TouchListener() {
            @Override
            public void onTouchStart() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        };

        redBarView.setTouchListener(touchListener);
        greenBarView.setTouchListener(touchListener);
        blueBarView.setTouchListener(touchListener);
        hueBarView2.setTouchListener(touchListener);
        saturationBarView.setTouchListener(touchListener);
        valueBarView.setTouchListener(touchListener);
        hueBarView.setTouchListener(touchListener);
        saturationValueTriangleView.setTouchListener(touchListener);
        saturationValueDiamondView.setTouchListener(touchListener);

    }


    /**
     * Shows exactly one panel for 0, 1 or 2; any other value hides all three and leaves the
     * previews unbound. The choice is saved on every call, including the first call during setup.
     */
    void updateControlsVisibility(int pickerType) {

        rgbControlsContainer.setVisibility(pickerType == 1 ? View.VISIBLE : View.GONE);
        hsvControlsContainer.setVisibility(pickerType == 2 ? View.VISIBLE : View.GONE);
        pickerControlsContainer.setVisibility(pickerType == 0 ? View.VISIBLE : View.GONE);

        preferences.edit().putInt("pickerRGBHSV",pickerType).apply();
        switch (pickerType) {
            case 0 :
                bindColorPanelsPlain(pickerControls);
                break;
            case 1 :
                bindColorPanelsPlain(rgbControls);
                break;
            case 2 :
                bindColorPanelsPlain(hsvControls);
                break;
        }
    }

    /**
     * Re-points the preview fields and repaints them without adding listeners; bindColorPanels
     * already attached those to every pair.
     */
    private void bindColorPanelsPlain(View v) {

        oldColorPanel = (PickedColorPreview) v.findViewById(R.id.old_color_panel);

        newColorPanel = (PickedColorPreview) v.findViewById(R.id.new_color_panel);

        oldColorPanel.setColor(colorPicker.getSecondaryColor());

        newColorPanel.setColor(colorPicker.getColor());

    }

    /**
     * Called repeatedly while a control is being dragged. The final true tells the host this is a
     * live update.
     */
    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
        if(changeListener != null) {
            changeListener.onColorValuesChanged(color, colorPicker.getHue(), false, false, true);
        }
    }

    @Override
    public void onColorChangeEnded(int color, boolean fromPanel, boolean fast) {
        if(fast) {
            newColorPanel.setColorWithInterpolationAnimation(color);
        }
        else {
            newColorPanel.setColor(color);
        }

        if(fromPanel && changeListener != null) {
            changeListener.onColorValuesChanged(color, colorPicker.getHue(), false, false, false);
        }
    }

    /**
     * Rebuilds an opaque color from ColorData's HSV. The stored hue is turned by 180 degrees
     * first, so hue 90 becomes 180 - 90 = 90, which maps to 270. The shared hsvValues array is
     * refilled on each call.
     */
    public int getCurrentColor() {

        float h=toHueAngle(-colorPicker.getHue() + 180);
        hsvValues[0]=h;
        hsvValues[1]=colorPicker.getSaturation();
        hsvValues[2]=colorPicker.getValue();
        return Color.HSVToColor(hsvValues);
    }

    private float[] hsvValues =new float[3];

    /**
     * For inputs between -180 and 180, returns -x when x is at most 0 and 360 - x otherwise. For
     * example, -90 gives 90 and 90 gives 270; this wraps (hue + 180) back into 0 to 360.
     */
    private float toHueAngle(double hue) {
        return (float)(hue <= 0 ? Math.abs(hue) : Math.abs(hue - 360));
    }

}
