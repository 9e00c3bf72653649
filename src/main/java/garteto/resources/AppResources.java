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

    public static final class color {
        public static final int brush_previews_list_background = R.color.brush_previews_list_background;
    }
}
