package garteto.resources;

/**
 * The attribute sets of the app's custom views, by the names the views read them under.
 */
public final class StyleResources {
    private StyleResources() {
    }

    public static final class Styleable {
        public static final int[] FontText = R.styleable.FontText;
        public static final int[] MaxHeightRecyclerView = R.styleable.MaxHeightRecyclerView;
        public static final int[] PickedColorPreview = R.styleable.PickedColorPreview;
    }
}
