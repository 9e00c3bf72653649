/*
 * Turns a binding layout's root tag into its layout id, then that id and the root view into the
 * matching generated binding. getLayoutId and getDataBinder must list the same fourteen layouts.
 * The tag in one must be the string the other checks. A layout id outside the list gives null, but
 * a listed id whose view carries the wrong tag throws. convertBrIdToString maps the generated
 * variable ids back to the variable names the layouts declare.
 */
package android.databinding;

import android.view.View;

import com.hdsldjjf.hfskfs.R;

import garteto.databinding.ActivityDrawingBinding;
import garteto.databinding.BackgroundPickerPortraitBinding;
import garteto.databinding.ColorPickerFullBinding;
import garteto.databinding.EditorPanelBinding;
import garteto.databinding.ExportGifBinding;
import garteto.databinding.ExportVideoSettingsBinding;
import garteto.databinding.GrainTextureBinding;
import garteto.databinding.ImageEditToolbarBinding;
import garteto.databinding.SaveAndShareBinding;
import garteto.databinding.SaveAndSharePreviewBinding;
import garteto.databinding.SetNameBinding;
import garteto.databinding.ShapeSettingsBinding;
import garteto.databinding.ShareSheetFullBinding;
import garteto.databinding.VideoPreviewFragmentBinding;

/**
 * What data binding's code generator writes for each app: the binding class of each binding layout,
 * picked by the tag its root carries (layout/<name>_0), and the names of the binding variables.
 */
class DataBinderMapper {
    /**
     * Minimum Android API level this mapping targets, 21 being Android 5.0.
     */
    static final int TARGET_MIN_SDK = 21;

    public DataBinderMapper() {
    }

    /**
     * Each case accepts the view only when its tag is exactly the "_0" tag of that layout. For
     * example, R.layout.set_name with tag "layout/set_name_0" gives a SetNameBinding.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Read once and compared with the string literal on its left, so a view with no tag fails
        // the check without a NullPointerException.
        Object tag = view.getTag();
        switch (layoutId) {
            case R.layout.fragment_drawing_main_screen:
                if ("layout/fragment_drawing_main_screen_0".equals(tag)) {
                    return new EditorPanelBinding(bindingComponent, view);
                }
                // The same layout id with any other tag, including null, ends here, and the
                // message shows the tag actually found.
                throw new IllegalArgumentException("The tag for fragment_drawing_main_screen is invalid. Received: " + tag);
            case R.layout.fragment_background_layer:
                if ("layout/fragment_background_layer_0".equals(tag)) {
                    return new BackgroundPickerPortraitBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for fragment_background_layer is invalid. Received: " + tag);
            case R.layout.fragment_hsv_controls_background:
                if ("layout/fragment_hsv_controls_background_0".equals(tag)) {
                    return new ColorPickerFullBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for fragment_hsv_controls_background is invalid. Received: " + tag);
            case R.layout.fragment_expanded_shape_options:
                if ("layout/fragment_expanded_shape_options_0".equals(tag)) {
                    return new ShapeSettingsBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for fragment_expanded_shape_options is invalid. Received: " + tag);
            case R.layout.fragment_export_gif:
                if ("layout/fragment_export_gif_0".equals(tag)) {
                    return new ExportGifBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for fragment_export_gif is invalid. Received: " + tag);
            case R.layout.fragment_save_and_share:
                if ("layout/fragment_save_and_share_0".equals(tag)) {
                    return new SaveAndShareBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for fragment_save_and_share is invalid. Received: " + tag);
            case R.layout.save_and_share_preview:
                if ("layout/save_and_share_preview_0".equals(tag)) {
                    return new SaveAndSharePreviewBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for save_and_share_preview is invalid. Received: " + tag);
            case R.layout.grain_list_fragment:
                if ("layout/grain_list_fragment_0".equals(tag)) {
                    return new GrainTextureBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for grain_list_fragment is invalid. Received: " + tag);
            case R.layout.fragment_drawing_image_editing_screen:
                if ("layout/fragment_drawing_image_editing_screen_0".equals(tag)) {
                    return new ImageEditToolbarBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for fragment_drawing_image_editing_screen is invalid. Received: " + tag);
            case R.layout.fragment_video_preview:
                if ("layout/fragment_video_preview_0".equals(tag)) {
                    return new VideoPreviewFragmentBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for fragment_video_preview is invalid. Received: " + tag);
            case R.layout.export_video_settings:
                if ("layout/export_video_settings_0".equals(tag)) {
                    return new ExportVideoSettingsBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for export_video_settings is invalid. Received: " + tag);
            case R.layout.set_name:
                if ("layout/set_name_0".equals(tag)) {
                    return new SetNameBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for set_name is invalid. Received: " + tag);
            case R.layout.activity_drawing:
                if ("layout/activity_drawing_0".equals(tag)) {
                    return new ActivityDrawingBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for activity_drawing is invalid. Received: " + tag);
            case R.layout.share_sheet_full:
                if ("layout/share_sheet_full_0".equals(tag)) {
                    return new ShareSheetFullBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for share_sheet_full is invalid. Received: " + tag);
        }
        // Only ids that are not in the switch reach this line. A null result means "not a binding
        // layout", unlike the exception for a wrong tag.
        return null;
    }

    /**
     * Returns null for every id and ignores its arguments, so this mapper never binds a layout
     * from an array of root views.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        // Returning early is required, because a switch on a null String throws
        // NullPointerException.
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/fragment_drawing_main_screen_0":
                return R.layout.fragment_drawing_main_screen;
            case "layout/fragment_background_layer_0":
                return R.layout.fragment_background_layer;
            case "layout/fragment_hsv_controls_background_0":
                return R.layout.fragment_hsv_controls_background;
            case "layout/fragment_expanded_shape_options_0":
                return R.layout.fragment_expanded_shape_options;
            case "layout/fragment_export_gif_0":
                return R.layout.fragment_export_gif;
            case "layout/fragment_save_and_share_0":
                return R.layout.fragment_save_and_share;
            case "layout/save_and_share_preview_0":
                return R.layout.save_and_share_preview;
            case "layout/grain_list_fragment_0":
                return R.layout.grain_list_fragment;
            case "layout/fragment_drawing_image_editing_screen_0":
                return R.layout.fragment_drawing_image_editing_screen;
            case "layout/fragment_video_preview_0":
                return R.layout.fragment_video_preview;
            case "layout/export_video_settings_0":
                return R.layout.export_video_settings;
            case "layout/set_name_0":
                return R.layout.set_name;
            case "layout/activity_drawing_0":
                return R.layout.activity_drawing;
            case "layout/share_sheet_full_0":
                return R.layout.share_sheet_full;
        }
        // 0 is never a valid resource id, so it marks an unknown tag. For example,
        // "layout/set_name_1" gives 0 because only the "_0" tags are listed.
        return 0;
    }

    /**
     * Turns a generated variable id into the variable's name. For example, 5 gives "opacityRange",
     * and 0 is the id that stands for all variables.
     */
    String convertBrIdToString(int id) {
        switch (id) {
            case 0:
                return "_all";
            case 2:
                return "title";
            case 3:
                return "presenter";
            case 4:
                return "hidden";
            case 5:
                return "opacityRange";
            case 6:
                return "enabled";
            case 7:
                return "mediaType";
            case 8:
                return "sizeRange";
        }
        // Id 1 and any id outside 0 to 8 have no name here and give null.
        return null;
    }
}
