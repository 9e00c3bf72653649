/*
 * Re-exports resource ids from R under grouped nested classes so engine code can reach them by
 * these names. Each field is assigned from its matching R entry, so renaming or removing a
 * resource breaks the build here as well. The class only groups constants and is never
 * instantiated.
 */
package garteto.resources;

/**
 * Resource ids the engine reads by these names.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class DrawableIds {
        /** The tile drawn under transparent parts of the canvas. */
        public static final int img_transparency = R.drawable.img_transparency;
    }

    /**
     * The nested class names copy R's lowercase group names (color, anim, dimen, styleable, id,
     * layout), except DrawableIds and PaletteResources.
     */
    public static final class color {
        public static final int brush_previews_list_background = R.color.brush_previews_list_background;
    }

    /** The titles of the bundled palettes. */
    public static final class PaletteResources {
        public static final int palettes_title = R.string.palettes_title;
        public static final int palettes_bright = R.string.palettes_bright;
        public static final int palettes_wan = R.string.palettes_wan;
        public static final int palette_dark = R.string.palette_dark;
        public static final int palettes_dimed = R.string.palettes_dimed;
    }

    public static final class anim {
        public static final int shake_view = R.anim.shake_view;
    }

    /**
     * Dimension resource ids; code that uses them reads the pixel size from Resources when it
     * needs it.
     */
    public static final class dimen {
        public static final int color_mixer_shadow_width = R.dimen.color_mixer_shadow_width;
        public static final int color_mixer_shadow_height = R.dimen.color_mixer_shadow_height;
        public static final int color_mixer_shadow_radius = R.dimen.color_mixer_shadow_radius;
    }

    /**
     * The int array lists the PickedColorPreview attributes. Each index field below is one
     * attribute's position in that array, used to read values from a TypedArray obtained with it.
     */
    public static final class styleable {
        public static final int[] PickedColorPreview = R.styleable.PickedColorPreview;
        public static final int PickedColorPreview_pickedColorPreviewRadius = R.styleable.PickedColorPreview_pickedColorPreviewRadius;
        public static final int PickedColorPreview_shadow = R.styleable.PickedColorPreview_shadow;
    }

    /**
     * View ids the engine passes to findViewById; each must exist in whatever layout it searches,
     * or the lookup returns null.
     */
    public static final class id {
        public static final int eyedropper_button = R.id.eyedropper_button;
        public static final int mixer_ring_view = R.id.mixer_ring_view;
        public static final int name_box = R.id.name_box;
        public static final int negative = R.id.negative;
        public static final int new_color_panel = R.id.new_color_panel;
        public static final int old_color_panel = R.id.old_color_panel;
        public static final int palette_container = R.id.palette_container;
        public static final int remove_palette = R.id.remove_palette;
        public static final int rename = R.id.rename;
        public static final int scrollView = R.id.scrollView;
        public static final int title_text = R.id.title_text;
    }

    /**
     * Layout ids the engine inflates by these names.
     */
    public static final class layout {
        public static final int fragment_color_mixer = R.layout.fragment_color_mixer;
        public static final int popup_color_picker_item = R.layout.popup_color_picker_item;
        public static final int set_name_dialog = R.layout.set_name_dialog;
    }
}
