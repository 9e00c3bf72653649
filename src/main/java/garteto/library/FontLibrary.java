/*
 * Loads a fixed set of font families from a bundled JSON structure asset and then sets their style
 * values, display text, active font and blend mode. Those values come from a saved file, from
 * bundled defaults, or from an older saved layout converted on the fly. The structure must be
 * parsed before values are applied, because applyValues walks the fonts list that parseFonts
 * fills. Changes to fonts or to the blend mode lead to a save that is written on a background
 * thread. Unless forced, a save happens at most once per ten seconds, measured from lastSaveTime,
 * which both loading and writing update.
 */
package garteto.library;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import garteto.text.FontFamily;
import garteto.property.FloatRangeProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontLibrary {

    /**
     * Fired only by setActiveIndex, with the font at the newly chosen index.
     */
    public interface Listener {
        void onSelectionChanged(FontFamily brush);
    }

    /**
     * Filled in asset order by parseFonts, so activeIndex and indexOfFont refer to positions in
     * this order.
     */
    private List<FontFamily> fonts;
    private File file;
    /**
     * A HashSet, so adding the same listener twice registers it once, and the order of
     * notification is not fixed.
     */
    private Set<Listener> listeners;

    private int activeIndex = 0;
    private BlendMode blendMode = BlendMode.BRUSH_DRAW;

    /**
     * Time in milliseconds of the last load or successful write, which saveIfDue compares against.
     */
    private long lastSaveTime;

    public FontLibrary(Context context, File file) {
        this.file = file;
        listeners = new HashSet<>();
        fonts = new ArrayList<>();
        try {
            // The structure goes first so that fonts exist before any values are applied to them.
            parseFonts(new JSONObject(FileUtils.readAsset(context, "fonts_structure.json")));
            JSONObject values = new JSONObject(FileUtils.readAsset(context, "fonts_default_values.json"));
            if (file == null || !file.exists()) {
                applyValues(values);
            } else {
                // If the file cannot be read as JSON, values still holds the bundled defaults, and
                // those are applied below.
                JSONObject json = FileUtils.readJson(file);
                if (json != null) {
                    // A top-level "fonts" key marks the older array layout, which has to be
                    // converted into the name-keyed map that applyValues reads.
                    if (json.has("fonts")) {
                        try {
                            values = convertLegacyFormat(json);
                        } catch (JSONException e) {
                            // An old file that cannot be converted falls back to the bundled defaults.
                            e.printStackTrace();
                        }
                    } else {
                        values = json;
                    }
                }
                applyValues(values);
            }
            // Each font's add, remove and rename events end in a throttled save; these listeners
            // are attached only after values are applied.
            for (FontFamily fontFamily : fonts) {
                fontFamily.addListener(new FontFamily.FontFamilyListener() {
                    @Override
                    public void onStyleAdded(FontFamily font, FloatRangeProperty styleParameter) {
                        onFontChanged();
                    }

                    @Override
                    public void onStyleRemoved(FontFamily font, FloatRangeProperty styleParameter) {
                        onFontChanged();
                    }

                    @Override
                    public void onNameChanged(String name) {
                        onFontChanged();
                    }
                });
            }
        } catch (JSONException e) {
            // A JSON error here skips applyValues and the listener setup and leaves the fonts
            // parsed so far.
            e.printStackTrace();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Unforced, so edits within ten seconds of the last save or load write nothing, and the first
     * edit after that window writes everything.
     */
    private void onFontChanged() {
        saveIfDue(false);
    }
    /**
     * Works in two passes: first a table of parameter configs keyed by uid, then fonts whose
     * "parameters" arrays list those uids. For example, a font with parameters ["a","b"] gets two
     * styles built from the "a" and "b" configs. A JSON error stops the loop, and the fonts added
     * so far remain.
     */
    private void parseFonts(JSONObject json) {
        try {
            Map<String, FloatRangeProperty.Config> parameterTypes = new HashMap<>();

            fonts.clear();
            JSONArray parameterTypesJSON = json.getJSONArray("parameter_types");
            for (int i = 0; i < parameterTypesJSON.length(); i++) {
                JSONObject parameterJSON = parameterTypesJSON.getJSONObject(i);
                FloatRangeProperty.Config config = new FloatRangeProperty.Config(
                        parameterJSON.getString("name"),
                        (float) parameterJSON.getDouble("min"),
                        (float) parameterJSON.getDouble("max"));
                // A later entry with the same uid replaces the earlier config.
                parameterTypes.put(parameterJSON.getString("uid"), config);

            }
            JSONArray fontsJSON = json.getJSONArray("fonts");
            for (int i = 0; i < fontsJSON.length(); i++) {
                JSONObject fontJSON = fontsJSON.getJSONObject(i);
                List<FloatRangeProperty> styles = new ArrayList<>();
                String path = fontJSON.getString("path");
                String name = fontJSON.getString("name");
                String defaultAssetName = fontJSON.optString("default");

                FontFamily font = new FontFamily(name, path, defaultAssetName);
                String fontText = fontJSON.optString("text");
                // optString gives "" for a missing key, so the override name is set only when
                // "text" has content.
                if (!TextUtils.isEmpty(fontText)) {
                    font.setOverrideName(fontText);
                }

                JSONArray parametersJSON = fontJSON.getJSONArray("parameters");

                for (int j = 0; j < parametersJSON.length(); j++) {
                    String uid = parametersJSON.getString(j);
                    styles.add(new FloatRangeProperty(parameterTypes.get(uid), font));
                }
                font.setStyles(styles);
                fonts.add(font);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects keys "active", "blend_mode" and one object per font name. For
     * {"active":"Serif","Serif":{"size":12,"text":"Hi"}}, activeIndex becomes Serif's index, its
     * "size" style becomes 12, any other style becomes 0, and its override name becomes "Hi".
     */
    private void applyValues(JSONObject valueJSON) {
        try {
            // A missing "active" gives "", which indexOfFont maps to 0.
            activeIndex = indexOfFont(valueJSON.optString("active"));
            blendMode = BlendMode.getBlendModeByName(valueJSON.optString("blend_mode", BlendMode.BRUSH_DRAW.name()));
            for (FontFamily font : fonts) {
                // A font with no object under its name is skipped and the later fonts are still set.
                if (!valueJSON.has(font.getName())) {
                    continue;
                }
                JSONObject fontJSON = valueJSON.getJSONObject(font.getName());
                for (FloatRangeProperty style : font.getStyles()) {
                    // optDouble defaults to 0, so each style not listed in the font's object is
                    // reset to 0 rather than kept.
                    style.setValue((float) fontJSON.optDouble(style.name, 0));
                }
                font.setOverrideName(fontJSON.optString("text"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is set even after a JSON error, so no unforced save can run until ten seconds after
        // loading.
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * The index is not range-checked; fonts.get throws for anything outside 0 to fonts.size()-1.
     * This method does not save.
     */
    public void setActiveIndex(int index) {
        activeIndex = index;
        for (Listener listener : listeners) {
            listener.onSelectionChanged(fonts.get(index));
        }
    }

    public FontFamily getActiveFont() {
        return fonts.get(activeIndex);
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    // Falls back to the first font when no font has the given name
    public int indexOfFont(String name) {
        for (int i = 0; i < fonts.size(); i++) {
            FontFamily brush = fonts.get(i);
            if (brush.getName().equals(name)) {
                return i;
            }
        }
        return 0;
    }

    public FontFamily getSelectedFont() {
        return fonts.get(activeIndex);
    }

    /**
     * Returns the library's own list, so changes made through it change the library.
     */
    public List<FontFamily> getFonts() {
        return fonts;
    }

    ///////////////////////////////////////// Save

    public void saveIfDue(boolean force) {
        // Example: with lastSaveTime 1000, a call at 10999 gives 9999 and writes nothing unless
        // forced, while a call at 11000 writes.
        if (System.currentTimeMillis() - lastSaveTime >= 10000 || force) {
            saveAsync();
        }
    }

    // Writes copies of the fonts on a background thread
    private void saveAsync() {
        // Each font is rebuilt with the FontFamily copy constructor on the calling thread, and the
        // task serializes those objects.
        List<FontFamily> fontCopies = new ArrayList<>(fonts.size());
        for (FontFamily fontFamily : fonts) {
            fontCopies.add(new FontFamily(fontFamily));
        }
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return writeInBackground(params);
            }

            protected Void writeInBackground(Object... params) {
                writeFonts((List<FontFamily>) params[0]);
                return null;
            }
        }.execute(fontCopies);
    }

    /**
     * Synchronized on the library, so two background saves cannot write the file at the same time.
     * The keys written match what applyValues reads: "active", "blend_mode", and per font name the
     * rounded style values plus "text".
     */
    private synchronized void writeFonts(List<FontFamily> fonts) {
        try {
            JSONObject json = new JSONObject();
            // The active name comes from the live fonts list at activeIndex, not from the copies
            // passed in.
            json.put("active", getSelectedFont().getName());
            json.put("blend_mode", blendMode.name());
            for (FontFamily font : fonts) {
                JSONObject fontJSON = new JSONObject();
                for (FloatRangeProperty style : font.getStyles()) {
                    fontJSON.put(style.name, style.getRoundedValue());
                }
                fontJSON.put("text", font.getDisplayName());
                json.put(font.getName(), fontJSON);
            }
            if (file != null) {
                if (file.exists()) {
                    FileUtils.writeJson(file, json);
                    lastSaveTime = System.currentTimeMillis();
                } else {
                    try {
                        // When createNewFile returns false, nothing is written and lastSaveTime
                        // stays as it was.
                        if (file.createNewFile()) {
                            FileUtils.writeJson(file, json);
                            lastSaveTime = System.currentTimeMillis();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("FontLibrary","can't get value from json: error message "+e.getMessage());
        }
    }


    // Converts a saved file holding a "fonts" array into the per-font value map
    public JSONObject convertLegacyFormat(JSONObject legacySaved) throws JSONException {
        // Example: {"fonts":[{"name":"Serif","text":"Hi","parameters":[{"value":24}]}]} becomes
        // {"Serif":{"size":24,"opacity":100,"text":"Hi"}}. Only the first parameter is read, as
        // the size, and the opacity is always 100. Any missing key throws, and the constructor
        // then keeps the defaults.
        JSONObject json = new JSONObject();
        JSONArray fonts = legacySaved.getJSONArray("fonts");
        for (int i = 0; i < fonts.length(); i++) {
            JSONObject font = fonts.getJSONObject(i);
            String fontName = font.getString("name");
            String fontText = font.getString("text");
            int size = font.getJSONArray("parameters").getJSONObject(0).getInt("value");
            JSONObject fontJSON = new JSONObject();
            fontJSON.put("size",size);
            fontJSON.put("opacity",100);
            fontJSON.put("text",fontText);
            json.put(fontName,fontJSON);
        }
        return json;
    }

    /**
     * The change is saved only if ten seconds have passed since the last save or load.
     */
    public void setBlendMode(com.renlenex.draw.engine.BlendMode blendMode) {
        this.blendMode = blendMode;
        saveIfDue(false);
    }

    public com.renlenex.draw.engine.BlendMode getBlendMode() {
        return blendMode;
    }

}
