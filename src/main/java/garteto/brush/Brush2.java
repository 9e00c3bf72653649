/*
 * Holds a brush's named float and boolean settings in four lists, reads and writes them in a
 * versioned binary layout, and relays property events to registered listeners. Properties report
 * changes back through the two listener interfaces this class implements, and each event is
 * forwarded to every listener in the set. That set is only changed by tasks posted to the main
 * thread. Lookups by name search one list and return the first match or a default. write and the
 * stream constructor must keep the same field order for a given version.
 */
package garteto.brush;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import garteto.property.BooleanProperty;
import garteto.property.FloatRangeProperty;

public class Brush2 implements BooleanProperty.BooleanPropertyListener, FloatRangeProperty.FloatRangeListener {

    public final String name;
    public final String group;
    public final String author;

    private String imageName;
    private String textureName;
    private List<FloatRangeProperty> floatParams;
    private List<FloatRangeProperty> extraFloatParams;
    private List<FloatRangeProperty> extraFloatParams2;
    private List<BooleanProperty> boolParams;
    /**
     * Bound to the main looper, so listener registration always runs on the main thread, whichever
     * thread calls addListener or removeListener.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not filled by either constructor, so a copied or stream-built brush starts with no
     * listeners.
     */
    private final transient Set<BrushListener> listeners = new HashSet<>();

    public Brush2(String name, String group, String author) {
        this.name = name;
        this.group = group;
        this.author = author;
    }

    /**
     * Deep-copies every property list, building each new property with this brush as its listener,
     * so edits to the copy notify only the copy's listeners. All four lists of the source must be
     * non-null, since each one's size is read.
     */
    public Brush2(Brush2 other) {
        this.name = other.name;
        this.author = other.author;
        this.imageName = other.imageName;
        this.textureName = other.textureName;
        this.group = other.group;
        this.floatParams = new ArrayList<>(other.floatParams.size());
        for (FloatRangeProperty param : other.floatParams) {
            floatParams.add(new FloatRangeProperty(param, this));
        }
        this.extraFloatParams = new ArrayList<>(other.extraFloatParams.size());
        for (FloatRangeProperty param : other.extraFloatParams) {
            extraFloatParams.add(new FloatRangeProperty(param, this));
        }
        this.extraFloatParams2 = new ArrayList<>(other.extraFloatParams2.size());
        for (FloatRangeProperty param : other.extraFloatParams2) {
            extraFloatParams2.add(new FloatRangeProperty(param, this));
        }
        this.boolParams = new ArrayList<>(other.boolParams.size());
        for (BooleanProperty param : other.boolParams) {
            boolParams.add(new BooleanProperty(param, this));
        }
        this.handler = new Handler(Looper.getMainLooper());
    }

    public Brush2(ObjectInputStream ois, int version) throws IOException {
        // Java evaluates arguments left to right, so the three strings are taken in the order
        // name, group, author, which is the order write emits them.
        this(ois.readUTF(), ois.readUTF(), ois.readUTF());
        this.imageName = ois.readUTF();
        // Both counts come before any property data, so the float block and then the boolean block
        // follow back to back.
        int floatParamsSize = ois.readInt();
        int boolParamsSize = ois.readInt();
        this.floatParams = new ArrayList<>(floatParamsSize);
        this.boolParams = new ArrayList<>(boolParamsSize);
        for (int i = 0; i < floatParamsSize; i++) {
            floatParams.add(new FloatRangeProperty(ois));
        }
        for (int i = 0; i < boolParamsSize; i++) {
            boolParams.add(new BooleanProperty(ois));
        }

        // Versions 2 and lower carry no texture or extra float block, leaving textureName and
        // extraFloatParams null.
        if (version > 2) {
            this.textureName = ois.readUTF();
            int extraFloatParamsSize = ois.readInt();
            extraFloatParams = new ArrayList<>(extraFloatParamsSize);
            for (int i = 0; i < extraFloatParamsSize; i++) {
                this.extraFloatParams.add(new FloatRangeProperty(ois));
            }
        }

        // From version 4 the second extra block follows, then two ints; skipping 8 bytes consumes
        // exactly those two ints, so the stream ends where the caller expects.
        if (version > 3) {
            int extraFloatParams2Size = ois.readInt();
            extraFloatParams2 = new ArrayList<>(extraFloatParams2Size);
            for (int i = 0; i < extraFloatParams2Size; i++) {
                this.extraFloatParams2.add(new FloatRangeProperty(ois));
            }
            // skip the two unused counts, written as zero
            ois.skipBytes(8);
        }
    }

    /**
     * Emits the layout the stream constructor reads: four strings, the float and boolean counts,
     * both property blocks, then the version 3 and version 4 blocks.
     */
    public void write(ObjectOutputStream oos, int version) throws IOException {
        oos.writeUTF(name);
        oos.writeUTF(group);
        oos.writeUTF(author);
        oos.writeUTF(this.imageName);
        oos.writeInt(this.floatParams.size());
        oos.writeInt(this.boolParams.size());
        for (FloatRangeProperty param : this.floatParams) {
            param.write(oos);
        }
        for (BooleanProperty param : this.boolParams) {
            param.write(oos);
        }

        if (version > 2) {
            oos.writeUTF(this.textureName);
            oos.writeInt(this.extraFloatParams.size());
            for (FloatRangeProperty param : this.extraFloatParams) {
                param.write(oos);
            }
        }

        if (version > 3) {
            oos.writeInt(this.extraFloatParams2.size());
            for (FloatRangeProperty param : this.extraFloatParams2) {
                param.write(oos);
            }
            // two unused counts, always zero
            oos.writeInt(0);
            oos.writeInt(0);
        }
    }

    /**
     * Listeners receive the raw texture name as the imagePath argument of onTextureChanged, not a
     * path built as getImagePath does.
     */
    public void setTextureName(String textureName) {
        this.textureName = textureName;
        notifyTextureChanged(textureName);
    }

    public String getTextureName() {
        return textureName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /**
     * Appends .png only when the name contains it nowhere, e.g. "soft" and "soft.png" both give
     * "brushes/soft.png".
     */
    public String getImagePath() {
        String brushImagePath = "brushes/" + imageName;
        if (!brushImagePath.contains(".png")) {
            brushImagePath += ".png";
        }
        return brushImagePath;
    }

    /**
     * Cuts at the last dot once .png appears anywhere, so "soft.png" gives "soft" and "a.b.png"
     * gives "a.b"; a null name is returned as null.
     */
    public String getImageName() {
        String brushImageName = imageName;
        if (imageName != null && imageName.contains(".png")) {
            brushImageName = imageName.substring(0, imageName.lastIndexOf("."));
        }
        return brushImageName;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show up here.
     */
    public void setFloatParams(List<FloatRangeProperty> params) {
        this.floatParams = params;
    }

    public void setExtraFloatParams(List<FloatRangeProperty> params) {
        this.extraFloatParams = params;
    }

    public void setExtraFloatParams2(List<FloatRangeProperty> params) {
        this.extraFloatParams2 = params;
    }


    public void setBoolParams(List<BooleanProperty> boolParams) {
        this.boolParams = boolParams;
    }

    /**
     * The add happens when the posted task runs on the main thread, not before this returns, so
     * events fired in between skip this listener.
     */
    public void addListener(final BrushListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listeners.add(listener);
            }
        });
    }

    /**
     * Removal is deferred the same way, so the listener can still receive events until the posted
     * task runs.
     */
    public void removeListener(final BrushListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    public List<BooleanProperty> getBoolParams() {
        return boolParams;
    }

    public List<FloatRangeProperty> getExtraFloatParams() {
        return extraFloatParams;
    }

    public List<FloatRangeProperty> getExtraFloatParams2() {
        return extraFloatParams2;
    }

    public List<FloatRangeProperty> getFloatParams() {
        return floatParams;
    }

    public interface BrushListener {
        void onFloatParamChanged(Brush2 brush, FloatRangeProperty param);

        void onFloatParamCommitted(Brush2 brush, FloatRangeProperty param);

        void onBoolParamChanged(Brush2 brush, BooleanProperty param);

        void onTextureChanged(Brush2 brush, String imagePath);
    }

    public boolean getBool(String name) {
        return getBoolOrDefault(name, false);
    }

    /**
     * Returns defaultValue when no boolean property has this name.
     */
    public boolean getBoolOrDefault(String name, boolean defaultValue) {
        BooleanProperty boolParam = findBoolParam(name);
        if (boolParam != null) {
            return boolParam.getValue();
        }
        return defaultValue;
    }

    /**
     * Uses the property's rounded value, and 0 when the name is absent.
     */
    public float getFloat(String name) {
        return getFloatOrDefault(name, 0);
    }

    /**
     * Maps the property onto min..max through interpolate, falling back to 0.
     */
    public float getFloatScaled(String name, float min, float max) {
        return getFloatInRange(name, min, max, 0);
    }

    public float getFloatInRange(String name, float min, float max, float defaultValue) {
        FloatRangeProperty floatParam = findFloatParam(name);
        if (floatParam != null) {
            return floatParam.interpolate(min, max);
        } else {
            return defaultValue;
        }
    }

    /**
     * Searches extraFloatParams2, not extraFloatParams, and returns defaultValue when that list is
     * null or lacks the name.
     */
    public float getExtraFloatInRange(String name, float min, float max, float defaultValue) {
        FloatRangeProperty floatParam = findExtraFloatParam2(name);
        if (floatParam != null) {
            return floatParam.interpolate(min, max);
        } else {
            return defaultValue;
        }
    }


    /**
     * The int default widens to float on return.
     */
    public float getFloatOrDefault(String name, int defaultValue) {
        FloatRangeProperty floatParam = findFloatParam(name);
        if (floatParam != null) {
            return floatParam.getRoundedValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Linear scan; with duplicate names the first entry in list order wins, and null means no
     * match.
     */
    public FloatRangeProperty findFloatParam(String name) {
        for (FloatRangeProperty floatParam : floatParams) {
            if (floatParam.name.equals(name)) {
                return floatParam;
            }
        }
        return null;
    }

    public FloatRangeProperty findExtraFloatParam(String name) {
        for (FloatRangeProperty floatParam : extraFloatParams) {
            if (floatParam.name.equals(name)) {
                return floatParam;
            }
        }
        return null;
    }


    public FloatRangeProperty findExtraFloatParam2(String name) {
        if (extraFloatParams2 != null) {
            for (FloatRangeProperty floatParam : extraFloatParams2) {
                if (floatParam.name.equals(name)) {
                    return floatParam;
                }
            }
        }
        return null;
    }

    public BooleanProperty findBoolParam(String name) {
        for (BooleanProperty boolParam : boolParams) {
            if (boolParam.name.equals(name)) {
                return boolParam;
            }
        }
        return null;
    }

    /**
     * Each live float change reaches listeners as onFloatParamChanged.
     */
    @Override
    public void onValueChanged(FloatRangeProperty param) {
        for (BrushListener listener : listeners) {
            listener.onFloatParamChanged(this, param);
        }
    }

    /**
     * Each commit reaches listeners as onFloatParamCommitted.
     */
    @Override
    public void onValueCommitted(FloatRangeProperty param) {
        for (BrushListener listener : listeners) {
            listener.onFloatParamCommitted(this, param);
        }
    }

    /**
     * Boolean changes reach listeners as onBoolParamChanged, in the set's unspecified iteration
     * order.
     */
    @Override
    public void onValueChanged(BooleanProperty param) {
        for (BrushListener listener : listeners) {
            listener.onBoolParamChanged(this, param);
        }
    }

    /**
     * setTextureName calls this after storing the name; calling it directly notifies listeners
     * without changing textureName.
     */
    public void notifyTextureChanged( String imagePath){
        for (BrushListener listener : listeners) {
            listener.onTextureChanged(this, imagePath);
        }
    }
}
