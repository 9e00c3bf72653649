/*
 * Describes one font: an internal name, an asset path its Typeface is loaded from on demand, a
 * fallback display name with an optional override, and a list of named float range styles.
 * Instances can be copied, or written to and read back from an object stream in a fixed field
 * order. Property change events and name changes are passed on to registered listeners, while
 * registering and unregistering are posted to the main thread.
 */
package garteto.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import garteto.property.FloatRangeProperty;

public class FontFamily implements FloatRangeProperty.FloatRangeListener {

    private Handler handler = new Handler(Looper.getMainLooper());

    private Typeface typeface;

    private String name;
    private String assetPath;
    private String displayName;
    private String overrideName;

    private List<FloatRangeProperty> styles = new ArrayList<>();

    /**
     * Changed only by tasks posted to the main thread; notifications iterate it on whatever thread
     * calls them.
     */
    final Set<FontFamilyListener> listeners = new HashSet<>();

    public FontFamily(FontFamily other) {
        this.name = other.getName();
        // The loaded Typeface is shared; each style gets its own copy, built with this family as
        // the second argument.
        this.typeface = other.typeface;
        this.assetPath = other.getAssetPath();
        // Takes the stored display name, not the override, which is copied directly below.
        this.displayName = other.getFallbackName();
        this.overrideName = other.overrideName;

        this.styles = new ArrayList<>(other.getStyleList().size());
        for (FloatRangeProperty property : other.styles) {
            FloatRangeProperty copy = new FloatRangeProperty(property, this);
            styles.add(copy);
        }
    }

    public FontFamily(String name, String assetPath, String displayName) {
        this.name = name;
        this.assetPath = assetPath;
        this.displayName = displayName;
        this.styles = new ArrayList<>();
    }

    public FontFamily(ObjectInputStream in) throws IOException {
        // Reads fields in the exact order write emits them: name, asset path, display name,
        // override name, style count, then each style.
        this(in.readUTF(), in.readUTF(), in.readUTF());

        this.overrideName = in.readUTF();

        int styleSize = in.readInt();
        this.styles = new ArrayList<>(styleSize);
        for (int i = 0; i < styleSize; i++) {
            FloatRangeProperty floatRangeProperty = new FloatRangeProperty(in);
            this.styles.add(floatRangeProperty);
        }
    }

    public void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(assetPath);
        out.writeUTF(displayName);
        out.writeUTF(overrideName);
        out.writeInt(styles.size());
        for (FloatRangeProperty range : styles) {
            range.write(out);
        }
    }

    public List<FloatRangeProperty> getStyles() {
        return styles;
    }

    public String getName() {
        return name;
    }

    public String getAssetPath() {
        return assetPath;
    }

    public String getFallbackName() {
        return displayName;
    }

    public String getDisplayName() {
        // Blank overrides are ignored: "  " has trimmed length 0, so the fallback name is
        // returned.
        if (overrideName != null && TextUtils.getTrimmedLength(overrideName) > 0) {
            return overrideName;
        }
        return displayName;
    }

    public Typeface getTypeface(Context context) {
        // Loaded once; later calls return the cached Typeface and ignore context.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        }
        return typeface;
    }

    public List<FloatRangeProperty> getStyleList() {
        return styles;
    }

    /**
     * Stores the given list itself, so later changes to that list show here.
     */
    public void setStyles(List<FloatRangeProperty> styles) {
        this.styles = styles;
    }

    public float getStyleValue(String key) {
        return getStyleValueOrDefault(key, 0);
    }

    /**
     * Uses the first style whose name matches; the int default is widened to float.
     */
    public float getStyleValueOrDefault(String key, int defaultValue) {
        FloatRangeProperty property = findStyle(key);
        return property != null ? property.getRoundedValue() : defaultValue;
    }

    public FloatRangeProperty findStyle(String key) {
        for (FloatRangeProperty style : styles) {
            if (style.name.equals(key)) {
                return style;
            }
        }
        return null;
    }

    public void setOverrideName(String text) {
        this.overrideName = text;
        // Listeners are notified synchronously, also when text is null.
        for (FontFamilyListener listener : listeners) {
            listener.onNameChanged(text);
        }
    }

    public void addListener(final FontFamilyListener listener) {
        // Registration takes effect only when the main looper runs this task, so events sent
        // before then miss the new listener; an add and a remove posted from one thread keep their
        // order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listeners.add(listener);
            }
        });
    }

    public void removeListener(final FontFamilyListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    /**
     * Each value change is forwarded to listeners as onStyleAdded, and each commit below as
     * onStyleRemoved.
     */
    @Override
    public void onValueChanged(FloatRangeProperty property) {
        for (FontFamilyListener listener : listeners) {
            listener.onStyleAdded(this, property);
        }
    }

    @Override
    public void onValueCommitted(FloatRangeProperty property) {
        for (FontFamilyListener listener : listeners) {
            listener.onStyleRemoved(this, property);
        }
    }

    public interface FontFamilyListener {

        void onStyleAdded(FontFamily family, FloatRangeProperty property);

        void onStyleRemoved(FontFamily family, FloatRangeProperty property);

        void onNameChanged(String name);
    }

}
