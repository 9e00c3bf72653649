/*
 * Keeps the user's color palettes as a JSON document in palettes.json under the given directory,
 * mirrored in memory by the palettes array and the list of default palette ids. The constructor
 * loads the file, or moves palettes from the old preference string into it, then appends any
 * bundled default palettes not yet recorded. Reading methods build Palette objects from the JSON.
 * Insert, rename, recolor and swap change only memory until save() writes the whole document.
 * Default palettes take their titles from string resources unless the user renames them.
 */
package com.renlenex.color_picker_lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import garteto.resources.AppResources.PaletteResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaletteStore {
    /**
     * Ordered palette objects, each holding an id, a title, packed int colors and a default-title
     * flag.
     */
    private JSONArray palettes;
    /**
     * Ids of bundled palettes already added. They are used to skip re-adding those palettes, and
     * their count is the reference that loadDefaultPalettes compares against.
     */
    private JSONArray defaultPaletteIds;
    private JSONObject root;
    /**
     * Also used as the preference key of the legacy palette list and as the array key inside the
     * bundled asset.
     */
    private String paletteKey = "palette";
    private String defaultIdsKey = "default_palette_ids";
    private SharedPreferences prefs;
    /**
     * Key names from before migration; migrateLegacyPalettes renames them to idKey, titleKey and
     * colorsKey.
     */
    private String oldIdKey = "PaletteID";
    private String oldTitleKey = "Title";
    private String oldColorsKey = "Colors";

    private String idKey = "palette_id";

    private String titleKey = "title";
    private String colorsKey = "colors";
    private String defaultTitleFlagKey = "palette_is_default_title";

    private File paletteFile;
    private Context context;
    public static String paletteFilePath = "palette_file_path";
    private Map<String, Integer> titleResources;

    /**
     * Limits exposed to callers; this class does not enforce them itself.
     */
    private int maxColors = 12;
    private int minColors = 6;

    /**
     * Order matters: the titles map must exist before loadDefaultPalettes runs, since
     * addDefaultPalette looks titles up in it. A JSON parse failure in the file or in the legacy
     * preference starts from empty arrays, after which every bundled palette is added.
     */
    public PaletteStore(Context context, String path) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        paletteFile = new File(path, "palettes.json");
        try {
            if(paletteFile.exists()) {
                root = new JSONObject(FileUtils.readFile(paletteFile));
                palettes = root.getJSONArray(paletteKey);
                defaultPaletteIds = root.getJSONArray(defaultIdsKey);
            }
            else {
                resetData();
            }
            // Migration runs only when no file was found. Its save() creates the file, so on the
            // next start this branch is skipped.
            if(!paletteFile.exists() && !TextUtils.isEmpty(prefs.getString(paletteKey, ""))) //if there is previous palettes saved in prefs
                migrateLegacyPalettes();
        } catch (JSONException e) {
            resetData();
        }
        initTitles();
        loadDefaultPalettes(defaultPaletteIds.length());
    }

    private void resetData() {
        palettes = new JSONArray();
        defaultPaletteIds = new JSONArray();
        root = new JSONObject();
    }

    /**
     * Old key names are rewritten to the new ones in each palette object. The file is written
     * before the preference is cleared.
     */
    private void migrateLegacyPalettes() throws JSONException {
        // Replaces the empty array set by resetData with the legacy list; entries that aren't
        // objects are left as they are.
        palettes = new JSONArray(prefs.getString(paletteKey, ""));
        for(int i = 0; i < palettes.length(); i++) {
            JSONObject thisJson = palettes.optJSONObject(i);
            if(thisJson == null)
                continue;
            renameKey(thisJson, oldIdKey, idKey);
            renameKey(thisJson, oldTitleKey, titleKey);
            renameKey(thisJson, oldColorsKey, colorsKey);
        }
        save();
        // Blanking the preference is enough, since the constructor only checks whether it is
        // empty.
        prefs.edit().putString(paletteKey, "").apply();
    }

    /**
     * Moves the value under the new key; when the old key is absent, the object is left alone.
     */
    private static void renameKey(JSONObject obj, String oldKey, String newKey) throws JSONException {
        if(obj.has(oldKey))
            obj.put(newKey, obj.remove(oldKey));
    }

    public int getMaxColors() {
        return maxColors;
    }

    public int getMinColors() {
        return minColors;
    }

    /**
     * Entries written before the flag existed get it here, set to true when their id is a recorded
     * default id. This changes the stored JSON, which is persisted at the next save(). A
     * JSONException stops the loop, so the list holds only the palettes read before the bad entry.
     */
    public List<Palette> getPalettes() {
        List<Palette> resultPalettes = new ArrayList<>();
        try {
            for(int i = 0; i < palettes.length(); i++) {
                JSONObject thisJson = palettes.getJSONObject(i);
                String id = thisJson.getString(idKey);
                if(!thisJson.has(defaultTitleFlagKey)) {
                    thisJson.put(defaultTitleFlagKey, hasDefaultId(id));
                }
                // Flagged palettes show the localized resource title and ignore any stored title.
                String title = thisJson.getBoolean(defaultTitleFlagKey) ?
                            getPaletteTitle(id) : thisJson.getString(titleKey);
                List<Integer> colors = new ArrayList<>();
                JSONArray colorsArr = thisJson.getJSONArray(colorsKey);
                for(int j = 0; j < colorsArr.length(); j++) {
                    colors.add(colorsArr.getInt(j));
                }
                resultPalettes.add(new Palette(id, title, colors));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultPalettes;
    }

    /**
     * Rebuilds the whole palette list on each call.
     */
    public boolean isIdAvailable(String id) {
        for (Palette palette:getPalettes()) {
            if (palette.getId().equals(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The new palette gets a false default-title flag, so its own title is shown. The id is
     * returned as passed, with no uniqueness check; isIdAvailable does that separately.
     */
    public String insertPalette(int position, Palette palette) {
        JSONObject newPalette = new JSONObject();
        JSONArray newColors = new JSONArray();
        String id = palette.getId();
        String title = palette.getTitle();
        List<Integer> colors = palette.getColors();
        try {
            for (int i = 0; i < colors.size(); i++) {
                newColors.put(i, colors.get(i));
            }
            newPalette.put(idKey, id);
            newPalette.put(titleKey, title);
            newPalette.put(colorsKey, newColors);
            newPalette.put(defaultTitleFlagKey, false);



            insertAt(position, newPalette);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Rebuilds the order in a list and writes it back over the same array; writing at index
     * length() appends, so the array grows by one. Position must be between 0 and the current
     * count. ArrayList rejects other values with an IndexOutOfBoundsException, which the
     * JSONException handler does not catch.
     */
    private void insertAt(int position, JSONObject paletteObj) {
        List<JSONObject> paletteObjs = new ArrayList<>();
        try {
            for(int i = 0; i < palettes.length(); i++) {
                paletteObjs.add(i, palettes.getJSONObject(i));
            }
            paletteObjs.add(position, paletteObj);
            for(int i = 0; i < paletteObjs.size(); i++)
                palettes.put(i, paletteObjs.get(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown id leaves thisColors empty, so the result is an empty list rather than null.
     */
    public List<Integer> getPaletteColors(String id) {
        List<Integer> result = new ArrayList<>();
        JSONObject thisJson = new JSONObject();
        JSONArray thisColors = new JSONArray();
        try {
            for(int i = 0; i < palettes.length(); i++) {
                thisJson = palettes.getJSONObject(i);
                if(thisJson.getString(idKey).equals(id)) {
                    thisColors = thisJson.getJSONArray(colorsKey);
                    break;
                }
            }
            for(int i = 0; i < thisColors.length(); i++) {
                result.add(thisColors.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns -1 when the id is absent or an entry can't be read.
     */
    public int indexOfPalette(String paletteId) {
        JSONObject thisJson = new JSONObject();
        JSONArray paletteIds = new JSONArray();
        try {
            for(int i = 0; i < palettes.length(); i++) {
                thisJson = palettes.getJSONObject(i);
                if (thisJson.getString(idKey).equals(paletteId)) {
                    return i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public String getFirstPaletteId() {
        String firstId = "";
        try {
            if(palettes.length() != 0)
                firstId = palettes.getJSONObject(0).get(idKey).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return firstId;
    }

    /**
     * Index 0 has no previous entry, so the following one, index 1, is used instead. With a single
     * palette that index is out of range, getJSONObject throws, and "" is returned; an empty store
     * also returns "".
     */
    public String getPreviousPaletteId(int index) {
        int prevIndex = (index == 0) ? 1 : index - 1;
        try {
            if(palettes.length() != 0)
                return palettes.getJSONObject(prevIndex).get(idKey).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * prevSize is the number of default ids already recorded. Example: with 4 recorded and 5 in
     * the asset, each asset id is checked, the one unrecorded id is appended to defaultPaletteIds,
     * its palette goes to the end of the list, and the file is saved. When the asset count is
     * equal or smaller, nothing happens, not even a save.
     */
    private void loadDefaultPalettes(int prevSize) {
        try {
            JSONObject defaultObject = new JSONObject(FileUtils.readAsset(context, "palette_default_colors.json"));
            JSONArray defaultPalettes = defaultObject.getJSONArray(paletteKey);
            int defaultSize = defaultPalettes.length();

            if(defaultSize > prevSize) {
                for(int i = 0; i < defaultSize; i++) {
                    if(!hasDefaultId(defaultPalettes.getJSONObject(i).getString(idKey))) {
                        defaultPaletteIds.put(defaultPaletteIds.length(),
                                defaultPalettes.getJSONObject(i).getString(idKey));
                        addDefaultPalette(defaultPalettes.getJSONObject(i));
                    }
                }
                save();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean hasDefaultId(String paletteId) throws JSONException {
        int n = defaultPaletteIds.length();
        for(int i = 0; i < n; i++) {
            if(defaultPaletteIds.getString(i).equals(paletteId))
                return true;
        }
        return false;
    }

    private void addDefaultPalette(JSONObject defaultObject) {
        JSONObject paletteObject = new JSONObject();
        JSONArray paletteColors = new JSONArray();
        try {
            paletteObject.put(idKey, defaultObject.getString(idKey));
            paletteObject.put(titleKey, getPaletteTitle(defaultObject.getString(idKey)));
            paletteObject.put(defaultTitleFlagKey, true);
            JSONArray colorNames = defaultObject.getJSONArray(colorsKey);
            for(int i = 0; i < colorNames.length(); i++) {
                // Asset colors are hex strings without '#'; they are stored as packed ints, like
                // user palettes.
                paletteColors.put(i, Color.parseColor("#" + colorNames.getString(i)));
            }
            paletteObject.put(colorsKey, paletteColors);
            palettes.put(palettes.length(), paletteObject);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps bundled palette ids to title resources; any id missing here gets the generic
     * palettes_title string.
     */
    private void initTitles() {
        if(titleResources == null) {
            titleResources = new HashMap<>();
            titleResources.put("Bright", PaletteResources.palettes_bright);
            titleResources.put("Wan", PaletteResources.palettes_wan);
            titleResources.put("Dark", PaletteResources.palette_dark);
            titleResources.put("Dimed", PaletteResources.palettes_dimed);
        }
    }

    private String getPaletteTitle(String paletteId) {
        Integer titleResId = titleResources.get(paletteId);
        if(titleResId == null)
            titleResId = PaletteResources.palettes_title;
        return context.getString(titleResId);
    }

    /**
     * An index out of range removes nothing. The new list is written to the preference under
     * paletteKey, the key the constructor reads for legacy data; the file changes only through
     * save().
     */
    public void removePalette(int index) {
        JSONArray updatedPalettes = new JSONArray();
        try {
            int n = palettes.length();
            if(palettes != null) {
                for (int i = 0; i < n; i++) {
                    if(i != index)
                        updatedPalettes.put(palettes.get(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        palettes = updatedPalettes;
        prefs.edit().putString(paletteKey, palettes.toString()).apply();
    }

    /**
     * Clearing the flag makes getPalettes show this title instead of the resource title.
     */
    public void renamePalette(int index, String title) {
        try {
            palettes.getJSONObject(index).put(titleKey, title);
            palettes.getJSONObject(index).put(defaultTitleFlagKey, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the colors of the first palette with a matching id; an unknown id changes nothing.
     */
    public void updatePaletteColors(String paletteId, List<Integer> colors) {
        JSONObject thisJson;
        JSONArray thisColors = new JSONArray();
        try {
            for(int i = 0; i < colors.size(); i++) {
                thisColors.put(i, colors.get(i));
            }
            for(int i = 0; i < palettes.length(); i++) {
                thisJson = palettes.getJSONObject(i);
                if(thisJson.getString(idKey).equals(paletteId)) {
                    thisJson.put(colorsKey, thisColors);
                    palettes.put(i, thisJson);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void swapPalettes(int firstPosition, int secondPostion) {
        try {
            // Both entries are read before either write, so an out-of-range position throws here
            // and the order stays as it was.
            JSONObject firstPalette = palettes.getJSONObject(firstPosition);
            JSONObject secondPalette = palettes.getJSONObject(secondPostion);
            palettes.put(firstPosition, secondPalette);
            palettes.put(secondPostion, firstPalette);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole document each time; write failures are only logged inside
     * FileUtils.writeFile.
     */
    public void save() {
        try {
            root.put(paletteKey, palettes);
            root.put(defaultIdsKey, defaultPaletteIds);
            FileUtils.writeFile(paletteFile, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner, non-static class, so each instance holds a reference to its PaletteStore. The
     * colors list is kept as given, not copied.
     */
    public class Palette {
        private String id;
        private List<Integer> colors;
        private String title;
        private boolean isDefaultTitle;

        public Palette(String id, String title, List<Integer> colors) {
            this.id = id;
            this.colors = colors;
            this.title = title;
            this.isDefaultTitle = false;
        }

        public String getId() {
            return id;
        }

        public List<Integer> getColors() {
            return colors;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
        @Override
        public String toString() {
            return getId();
        }
    }
}
