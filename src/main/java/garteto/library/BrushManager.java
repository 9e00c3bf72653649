/*
 * Keeps the painting tools' brushes, their grouping into selectable lists, and which brush each
 * tool uses, and saves all of it to a JSON file. The constructor builds brushes and groups from
 * the bundled structure asset, fills their values from the saved file or the bundled defaults, and
 * then attaches brushListener to every brush. Changes then flow back through saveIfStale, which
 * throttles saving and writes copies on a background task, and through notify methods that post
 * listener callbacks to the main thread. activeGroup picks a key of activeBrushIds, and that key's
 * value names the ShapeGroup whose selected item is the brush in use.
 */
package garteto.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renlenex.draw.util.FileUtils;

import garteto.brush.Brush2;
import garteto.property.BooleanProperty;
import garteto.property.FloatRangeProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrushManager {

    private List<Brush2> brushes = new ArrayList<>();
    private List<ShapeGroup> groups = new ArrayList<>();
    private File file;
    private long lastSaveTime;
    /**
     * Parameter configs keyed by uid, filled once from "parameter_types"; every brush listing the
     * same uid gets a property built on the same Config object.
     */
    private Map<String, FloatRangeProperty.Config> parameterMap = new HashMap<>();
    /**
     * Maps a tool key ("brush", "eraser", "smudge") to the name of a ShapeGroup; only these three
     * keys are ever read back from the saved "activeGroups" object.
     */
    private Map<String, String> activeBrushIds = new HashMap<>(3);
    /**
     * One of the activeBrushIds keys; getActiveBrush and selectBrush resolve through it.
     */
    private String activeGroup;
    private JSONObject defaultValues;
    /**
     * Set by setGroupBrush and cleared only after the JSON has actually been written.
     */
    private boolean dirty;
    private Set<BrushListener> listeners;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread whichever thread
     * changed the brush.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Attached to every brush at the end of the constructor. A null parameter or an empty texture
     * name is how resetBrush marks a full reset, and that becomes the reset flag passed on to
     * BrushListener.onBrushUpdated.
     */
    final Brush2.BrushListener brushListener = new Brush2.BrushListener() {
        // Live slider changes are ignored here; only committed values lead to a save and a
        // notification.
        @Override
        public void onFloatParamChanged(Brush2 brush, FloatRangeProperty param) {

        }

        @Override
        public void onFloatParamCommitted(Brush2 brush, FloatRangeProperty param) {
            saveAndNotify(brush, param == null);
        }

        @Override
        public void onBoolParamChanged(Brush2 brush, BooleanProperty param) {
            saveAndNotify(brush, param == null);
        }

        @Override
        public void onTextureChanged(Brush2 brush, String newTextureName) {
            saveAndNotify(brush, newTextureName.isEmpty());
        }

        // The save is throttled, so a burst of edits within ten seconds of the last save writes
        // nothing; the notification is posted every time.
        private void saveAndNotify(Brush2 brush, boolean reset) {
            saveIfStale(false);
            notifyBrushUpdated(brush, reset);
        }
    };

    /** Where the choices are saved from now on, once the project has its folder. */
    public void setBrushData(File file) {
        this.file = file;
    }

    /**
     * Order matters: loadStructure must fill brushes and groups before values are applied, and
     * defaultValues must be set before applyDefaults reads it. A JSONException from either asset
     * skips everything after it, including attaching listeners.
     */
    public BrushManager(Context ctx, File file) {
        this.file = file;
        listeners = new HashSet<>(5);

        activeBrushIds.put("brush", "drawer_basic");
        activeBrushIds.put("eraser", "eraser_basic");
        activeBrushIds.put("smudge", "smudge_basic");
        activeGroup = "brush";

        try {
            loadStructure(new JSONObject(FileUtils.readAsset(ctx, "brush_structure.json")));
            defaultValues = new JSONObject(FileUtils.readAsset(ctx, "brush_default_values.json"));

            if (file != null && file.exists()) {
                JSONObject activeConfig = FileUtils.readJson(file);

                // A file that exists but yields no JSON falls back to the defaults; per-brush and
                // per-value fallbacks happen inside applyValues.
                applyValues(activeConfig == null ? defaultValues : activeConfig, defaultValues);

            } else {
                applyDefaults(defaultValues);
            }

            // Attached only after the values are loaded, so the setValue calls made while loading
            // reach no brushListener.
            for (Brush2 brush : brushes) {
                brush.addListener(brushListener);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void addListener(BrushListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BrushListener listener) {
        listeners.remove(listener);
    }

    /**
     * Rebuilds brushes and groups but keeps parameterMap entries from earlier calls; a missing
     * "brushes" or "groups" array stops parsing at that point and leaves the lists partly filled.
     */
    private void loadStructure(JSONObject json) {
        try {
            brushes.clear();
            groups.clear();

            parseParameterTypes(json);

            JSONArray brushesArray = json.getJSONArray("brushes");

            for (int i = 0; i < brushesArray.length(); ++i) {
                JSONObject obj = brushesArray.getJSONObject(i);
                brushes.add(parseBrush(obj));
            }

            JSONArray groupsArray = json.getJSONArray("groups");

            for (int i = 0; i < groupsArray.length(); ++i) {
                groups.add(new ShapeGroup(groupsArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseParameterTypes(JSONObject json) throws JSONException {
        JSONArray paramsArray = json.getJSONArray("parameter_types");

        for (int i = 0; i < paramsArray.length(); ++i) {
            JSONObject obj = paramsArray.getJSONObject(i);

            // A later entry with the same uid replaces the earlier config.
            FloatRangeProperty.Config param = new FloatRangeProperty.Config(obj.getString("name"), (float) obj.getDouble("min"), (float) obj.getDouble("max"));

            parameterMap.put(obj.getString("uid"), param);
        }
    }

    /**
     * Builds one brush from its structure entry. Each JSON array lands in a fixed list:
     * "parameters" in float params, "grain_parameters" in extra params, "taper_parameters" in
     * extra params 2, and "options" in boolean params. Only "parameters" is required; the other
     * three may be absent.
     */
    private Brush2 parseBrush(JSONObject brushObj) throws JSONException {
        List<FloatRangeProperty> floatParams = new ArrayList<>();
        List<FloatRangeProperty> extraParams = new ArrayList<>();
        List<FloatRangeProperty> extraParams2 = new ArrayList<>();
        List<BooleanProperty> boolParams = new ArrayList<>();

        String name = brushObj.getString("name");
        String style = brushObj.getString("type");
        String mode = brushObj.optString("mode", "draw");

        Brush2 brush = new Brush2(name, mode, style);

        String resource = brushObj.optString("brush_resource");

        if (!TextUtils.isEmpty(resource)) brush.setImageName(resource);

        JSONArray parameters = brushObj.getJSONArray("parameters");

        for (int j = 0; j < parameters.length(); ++j) {
            String uid = parameters.getString(j);
            FloatRangeProperty param = new FloatRangeProperty(parameterMap.get(uid), brush);
            floatParams.add(param);
        }

        JSONArray extraParameters2 = brushObj.optJSONArray("taper_parameters");

        if (extraParameters2 != null) {
            for (int j = 0; j < extraParameters2.length(); ++j) {
                String uid = extraParameters2.getString(j);
                FloatRangeProperty param = new FloatRangeProperty(parameterMap.get(uid), brush);
                extraParams2.add(param);
            }
        }

        JSONArray options = brushObj.optJSONArray("options");

        if (options != null) {

            for (int j = 0; j < options.length(); ++j) {
                BooleanProperty param = new BooleanProperty(options.getString(j), brush);
                boolParams.add(param);
            }
        }

        JSONArray extraPrameters = brushObj.optJSONArray("grain_parameters");

        if (extraPrameters != null) {

            for (int j = 0; j < extraPrameters.length(); ++j) {
                String uid = extraPrameters.getString(j);
                FloatRangeProperty param = new FloatRangeProperty(parameterMap.get(uid), brush);
                extraParams.add(param);
            }
        }

        brush.setFloatParams(floatParams);
        brush.setBoolParams(boolParams);
        brush.setExtraFloatParams(extraParams);
        brush.setExtraFloatParams2(extraParams2);

        return brush;
    }

    private void applyDefaults(JSONObject defaults) {
        applyValues(defaults, defaultValues);
    }

    /**
     * Applies a saved or default config. A brush missing from brushManagerJSON takes its whole
     * entry from defaults, but a single value missing from the chosen entry becomes 0.0 or false,
     * not the default value. A brush with no entry in defaults throws, and the remaining brushes
     * keep their current values.
     */
    private void applyValues(JSONObject brushManagerJSON, JSONObject defaults) {
        try {
            JSONObject activeBrushes = brushManagerJSON.optJSONObject("activeBrushes");

            if (activeBrushes != null) {
                for (ShapeGroup group : groups) {
                    // optString gives "" for a group absent from the saved selection, and that ""
                    // is passed to selectItem.
                    String activeItemName = activeBrushes.optString(group.getName());

                    if (activeItemName != null) group.selectItem(activeItemName);
                }
            }

            JSONObject activeGroups = brushManagerJSON.optJSONObject("activeGroups");

            if (activeGroups != null) {
                String active = activeGroups.optString("active");

                // Only the three known tool keys are read; other keys in the saved object are
                // ignored, and empty values keep the built-in group names.
                for (String groupName : activeBrushIds.keySet()) {
                    String value = activeGroups.optString(groupName);

                    if (!TextUtils.isEmpty(value)) activeBrushIds.put(groupName, value);
                }

                // Posts onGroupChanged; a listener added before the main looper runs that post
                // also receives it, even when this runs inside the constructor.
                if (!TextUtils.isEmpty(active)) setActiveGroup(active);
            }

            for (Brush2 brush : brushes) {
                String name = brush.name;
                JSONObject defaultValuesJSON = defaults.getJSONObject(name);
                JSONObject obj = brushManagerJSON.optJSONObject(name);

                if (obj == null) obj = defaultValuesJSON;

                for (FloatRangeProperty param : brush.getFloatParams()) {
                    param.setValue((float) obj.optDouble(param.name, 0.0));
                }

                for (BooleanProperty param : brush.getBoolParams()) {
                    param.setValue(obj.optBoolean(param.name, false));
                }

                for (FloatRangeProperty param : brush.getExtraFloatParams()) {
                    param.setValue((float) obj.optDouble(param.name, 0.0));
                }

                for (FloatRangeProperty param : brush.getExtraFloatParams2()) {
                    param.setValue((float) obj.optDouble(param.name, 0.0));
                }

                // Saved grain names ending in a PNG extension are switched to JPEG, for example
                // "paper.png" becomes "paper.jpg"; a name without ".png" is used unchanged, and a
                // missing one becomes "".
                String grainResource = obj.optString("grain_resource");
                if (grainResource.contains(".png")) {
                    grainResource = grainResource.substring(0, grainResource.lastIndexOf("."));
                    grainResource += ".jpg";
                }

                brush.setTextureName(grainResource);

                // Unlike the other values, the shape image falls back to the default entry's shape
                // when the chosen entry has none.
                String imageName = obj.optString("shape_resource", defaultValuesJSON.optString("shape_resource"));
                brush.setImageName(imageName);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Loading counts as a save, so the first unforced saveIfStale within ten seconds after
        // construction is skipped.
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Returns null when no group has that name; the lookup methods below use the result directly,
     * so their name must match a loaded group.
     */
    public ShapeGroup findGroup(String name) {
        for (ShapeGroup group : groups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }

        return null;
    }

    public int getGroupSize(String name) {
        return findGroup(name).getItemCount();
    }

    public int indexOfBrush(String groupName, String brushName) {
        ShapeGroup group = findGroup(groupName);

        return group.indexOfItem(brushName);
    }

    public String getBrushId(String groupName, int index) {
        ShapeGroup group = findGroup(groupName);

        return group.getItem(index);
    }

    public Brush2 getBrushAt(String groupName, int index) {
        String id = getBrushId(groupName, index);

        return findBrush(id);
    }

    public Brush2 findBrush(String name) {
        for (Brush2 brush : brushes) {
            if (brush.name.equals(name)) {
                return brush;
            }
        }

        return null;
    }

    public Brush2 getActiveBrush() {
        return getSelectedBrush(activeGroup);
    }

    /**
     * Passes the active tool's group name to findGroup and returns that group's selected item.
     */
    public String getActiveBrushName() {
        String id = getActiveBrushId();

        ShapeGroup activeGroup = findGroup(id);

        return activeGroup.getActiveItemName();
    }

    public String getActiveBrushId() {
        return activeBrushIds.get(activeGroup);
    }

    public String getGroupActiveBrushId(String groupName) {
        ShapeGroup activeGroup = findGroup(groupName);

        return activeGroup.getActiveItemName();
    }

    public String getActiveGroup() {
        return activeGroup;
    }

    public Brush2 getGroupActiveBrush(String groupName) {
        ShapeGroup activeGroup = findGroup(groupName);

        return findBrush(activeGroup.getActiveItemName());
    }

    /**
     * Resolves in two steps: tool key to group name through activeBrushIds, then that group's
     * selected item to a Brush2.
     */
    public Brush2 getSelectedBrush(String groupName) {
        String id = activeBrushIds.get(groupName);

        return getGroupActiveBrush(id);
    }

    public void setActiveBrush(String id) {
        setGroupBrush(activeGroup, id);
    }

    public int getGroupIndex(String groupName) {
        ShapeGroup activeGroup = findGroup(groupName);

        return activeGroup.getActiveItem();
    }

    /**
     * Changes the selected item inside the group that groupName's tool points to, without changing
     * the mapping. It posts onBrushReplaced with the group's own name and marks the state unsaved
     * but does not call saveIfStale.
     */
    public void setGroupBrush(String groupName, String brushName) {
        ShapeGroup activeGroup = findGroup(activeBrushIds.get(groupName));
        String oldBrushName = activeGroup.getActiveItemName();

        activeGroup.selectItem(brushName);

        notifyBrushReplaced(activeGroup.getName(), oldBrushName, brushName);

        dirty = true;
    }

    /**
     * Repoints the active tool to another group name, unlike setGroupBrush, and posts
     * onBrushChanged with the tool key before attempting a throttled save.
     */
    public void selectBrush(String id) {
        String oldBrushName = activeBrushIds.get(activeGroup);

        activeBrushIds.put(activeGroup, id);
        notifyBrushChanged(activeGroup, oldBrushName, id);
        saveIfStale(false);
    }

    /**
     * Does not save; the new group reaches the file only with a later save.
     */
    public void setActiveGroup(String name) {
        String oldGroup = activeGroup;

        activeGroup = name;
        notifyGroupChanged(oldGroup, activeGroup);
    }

    /**
     * Restores every parameter from the bundled defaults without per-value notifications, then
     * fires the reset signals. Values missing from the default entry become 0.0 or false, the
     * texture and shape names are left as they are, and a brush with no default entry is not
     * changed at all.
     */
    public void resetBrush(Brush2 brush) {
        try {
            String name = brush.name;
            JSONObject defaultValuesJSON = defaultValues.getJSONObject(name);

            for (FloatRangeProperty param : brush.getFloatParams()) {
                param.setValueQuiet((float) defaultValuesJSON.optDouble(param.name, 0.0));
            }

            for (BooleanProperty param : brush.getBoolParams()) {
                param.setValueQuiet(defaultValuesJSON.optBoolean(param.name, false));
            }

            for (FloatRangeProperty param : brush.getExtraFloatParams()) {
                param.setValueQuiet((float) defaultValuesJSON.optDouble(param.name, 0.0));
            }

            for (FloatRangeProperty param : brush.getExtraFloatParams2()) {
                param.setValueQuiet((float) defaultValuesJSON.optDouble(param.name, 0.0));
            }

            // null and "" signal that all values were reset
            brush.onValueCommitted((FloatRangeProperty) null);
            brush.onValueChanged((BooleanProperty) null);
            brush.notifyTextureChanged("");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves only when at least 10000 ms have passed since the last successful write or load, or
     * when forced; for example, a call 4000 ms after a save returns at once, while one at 12000 ms
     * saves. While nothing is written, lastSaveTime stays put, so later calls keep trying.
     */
    public void saveIfStale(boolean forceSave) {
        long diff = System.currentTimeMillis() - lastSaveTime;

        if (diff < 10000 && !forceSave) return;

        saveAsync();
    }

    /**
     * AsyncTask.execute must be called on the main thread. Only the brush values are copied here;
     * groups, activeGroup and activeBrushIds are read live when the task runs.
     */
    private void saveAsync() {
        List<Brush2> data = new ArrayList<>(brushes.size());

        // Snapshot copies, so that other threads can't change the data while it is saved in the background.
        for (Brush2 brush : brushes) {
            data.add(new Brush2(brush));
        }

        AsyncTask<List<Brush2>, Void, Void> task = new AsyncTask<List<Brush2>, Void, Void>() {
            @Override
            protected Void doInBackground(List<Brush2>... params) {
                saveToFile(params[0]);
                return null;
            }
        };

        task.execute(data);
    }

    /**
     * Synchronized so that two background saves never build and write the file at once.
     */
    private synchronized void saveToFile(List<Brush2> data) {
        try {
            JSONObject json = new JSONObject();

            JSONObject selectedBrushesFormatted = new JSONObject();

            // Groups with no items are left out, so they get no saved selection and applyValues
            // passes "" to them on the next load.
            for (ShapeGroup group : groups) {
                if (!group.isEmpty()) {
                    selectedBrushesFormatted.put(group.getName(), group.getActiveItemName());
                }
            }

            json.put("activeBrushes", selectedBrushesFormatted);

            for (Brush2 brush : data) {
                JSONObject obj = new JSONObject();

                for (FloatRangeProperty param : brush.getFloatParams()) {
                    obj.put(param.name, param.getRoundedValue());
                }

                for (BooleanProperty param : brush.getBoolParams()) {
                    obj.put(param.name, param.getValue());
                }

                for (FloatRangeProperty param : brush.getExtraFloatParams()) {
                    obj.put(param.name, param.getRoundedValue());
                }

                for (FloatRangeProperty param : brush.getExtraFloatParams2()) {
                    obj.put(param.name, param.getRoundedValue());
                }

                obj.put("grain_resource", brush.getTextureName());
                obj.put("shape_resource", brush.getImageName());
                json.put(brush.name, obj);
            }

            JSONObject activeBrushIdsFormatted = new JSONObject();

            activeBrushIdsFormatted.put("active", activeGroup);

            for (String key : activeBrushIds.keySet()) {
                activeBrushIdsFormatted.put(key, activeBrushIds.get(key));
            }

            json.put("activeGroups", activeBrushIdsFormatted);

            // With no file set nothing is written and lastSaveTime is not advanced.
            if (file != null) {
                if (file.exists()) {
                    FileUtils.writeJson(file, json);

                    dirty = false;
                    lastSaveTime = System.currentTimeMillis();
                } else {
                    try {
                        // If createNewFile returns false, nothing is written and the state stays
                        // unsaved.
                        if (file.createNewFile()) {
                            FileUtils.writeJson(file, json);

                            dirty = false;
                            lastSaveTime = System.currentTimeMillis();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void notifyGroupChanged(final String oldGroup, final String newGroup) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so listeners added or removed during dispatch do not
                // disturb the loop.
                for (Object listener : listeners.toArray()) {
                    ((BrushListener) listener).onGroupChanged(oldGroup, newGroup);
                }
            }
        });
    }

    private void notifyBrushChanged(final String group, final String oldBrushName, final String newBrushName) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners.toArray()) {
                    ((BrushListener) listener).onBrushChanged(group, oldBrushName, newBrushName);
                }
            }
        });
    }

    private void notifyBrushReplaced(final String group, final String oldBrushName, final String newBrushName) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners.toArray()) {
                    ((BrushListener) listener).onBrushReplaced(group, oldBrushName, newBrushName);
                }
            }
        });
    }

    private void notifyBrushUpdated(final Brush2 brush, final boolean reset) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners.toArray()) {
                    ((BrushListener) listener).onBrushUpdated(brush, reset);
                }
            }
        });
    }

    /**
     * Every callback is delivered on the main thread through mainHandler.
     */
    public interface BrushListener {
        void onGroupChanged(String oldGroup, String newGroup);

        void onBrushChanged(String group, String oldBrush, String newBrush);

        void onBrushUpdated(Brush2 brush, boolean reset);

        void onBrushReplaced(String group, String oldBrush, String newBrush);
    }
}
