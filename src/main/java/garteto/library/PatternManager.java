/*
 * Keeps the fill patterns, their float parameters and which pattern is active, and saves them to a
 * JSON file. The constructor builds patterns from the bundled structure asset, applies the saved
 * file or the bundled defaults, and then attaches a listener so that removing a parameter triggers
 * a throttled save. Saving copies the patterns and writes them on a background task, while pattern
 * selection is reported to PatternListener synchronously.
 */
package garteto.library;

import android.content.Context;
import android.os.AsyncTask;

import com.renlenex.draw.engine.floodfill.ParameterGroup;
import com.renlenex.draw.util.FileUtils;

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

public class PatternManager {
    private List<ParameterGroup> patterns;
    /**
     * Index into patterns; it falls back to 0 when a saved name is unknown.
     */
    private int activeIndex;
    private File file;
    private long lastSaveTime;
    private Set<PatternListener> listeners;

    /**
     * loadStructure must run before applyValues, which walks the loaded patterns; a JSONException
     * from either asset leaves the listeners unattached.
     */
    public PatternManager(Context ctx, File file) {
        this.file = file;
        listeners = new HashSet<>();
        patterns = new ArrayList<>(7);

        try {
            loadStructure(new JSONObject(FileUtils.readAsset(ctx, "fill_pattern_structure.json")));

            JSONObject defaultValues = new JSONObject(FileUtils.readAsset(ctx, "fill_pattern_default_values.json"));

            if (file != null && file.exists()) {
                JSONObject activeConfig = FileUtils.readJson(file);

                applyValues(activeConfig == null ? defaultValues : activeConfig);

            } else {
                applyValues(defaultValues);
            }

            // Only removal of a parameter leads to a save; additions are ignored.
            ParameterGroup.ParameterGroupListener patternListener = new ParameterGroup.ParameterGroupListener() {
                @Override
                public void onParameterAdded(ParameterGroup pattern, FloatRangeProperty param) {
                }

                @Override
                public void onParameterRemoved(ParameterGroup pattern, FloatRangeProperty param) {
                    onParameterChanged();
                }
            };

            for (ParameterGroup pattern : patterns) {
                pattern.addListener(patternListener);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addListener(PatternListener listener) {
        listeners.add(listener);
    }

    /**
     * Valid indexes are 0 to patterns.size() - 1. Listeners are called on the caller's thread, and
     * nothing is saved here.
     */
    public void setActiveIndex(int newActiveIndex) {
        activeIndex = newActiveIndex;

        for (PatternListener listener : listeners) {
            listener.onPatternSelected(patterns.get(newActiveIndex));
        }
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    /**
     * Parameter uids are resolved only within this structure; patterns listing the same uid share
     * one Config.
     */
    private void loadStructure(JSONObject json) {
        try {
            Map<String, FloatRangeProperty.Config> parameterMap = new HashMap<>();

            patterns.clear();

            JSONArray paramsArray = json.getJSONArray("parameters");

            for (int i = 0; i < paramsArray.length(); ++i) {
                JSONObject obj = paramsArray.getJSONObject(i);

                FloatRangeProperty.Config param = new FloatRangeProperty.Config(obj.getString("name"), (float) obj.getDouble("min"), (float) obj.getDouble("max"));

                parameterMap.put(obj.getString("uid"), param);
            }

            JSONArray patternsArray = json.getJSONArray("patterns");

            for (int i = 0; i < patternsArray.length(); ++i) {
                JSONObject pattern = patternsArray.getJSONObject(i);
                List<FloatRangeProperty> floatParams = new ArrayList<>();

                String name = pattern.getString("name");
                String mode = pattern.getString("type");
                String texture = pattern.optString("texture");
                ParameterGroup patternObj = new ParameterGroup(name, mode, texture);
                JSONArray parameters = pattern.getJSONArray("parameters");

                for (int j = 0; j < parameters.length(); ++j) {
                    String uid = parameters.getString(j);
                    FloatRangeProperty param = new FloatRangeProperty(parameterMap.get(uid), patternObj);
                    floatParams.add(param);
                }

                patternObj.setParameters(floatParams);
                patterns.add(patternObj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike BrushManager, there is no per-pattern fallback: a pattern missing from
     * patternManagerJSON throws, and the remaining patterns keep their current values. A value
     * missing from a present entry becomes 0.0.
     */
    private void applyValues(JSONObject patternManagerJSON) {
        try {
            String active = patternManagerJSON.optString("active");
            // A missing "active" key gives "", which indexOfPattern maps to 0, so the first
            // pattern becomes active.
            activeIndex = indexOfPattern(active);

            for (ParameterGroup pattern : patterns) {
                String name = pattern.getName();
                JSONObject obj = patternManagerJSON.getJSONObject(name);

                for (FloatRangeProperty param : pattern.getParameters()) {
                    param.setValue((float) obj.optDouble(param.name, 0.0));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Loading counts as a save for the throttle in saveIfStale.
        lastSaveTime = System.currentTimeMillis();
    }

    public ParameterGroup getActivePattern() {
        return patterns.get(activeIndex);
    }

    /**
     * Returns the live list, so changes made by callers affect this manager and what it saves.
     */
    public List<ParameterGroup> getPatterns() {
        return patterns;
    }

    private void onParameterChanged() {
        saveIfStale(false);
    }

    /**
     * Same ten-second throttle as BrushManager; lastSaveTime advances only on a successful write,
     * so skipped or failed writes leave later calls free to retry.
     */
    public void saveIfStale(boolean forceSave) {
        long diff = System.currentTimeMillis() - lastSaveTime;

        if (diff < 10000 && !forceSave) return;

        saveAsync();
    }

    /**
     * AsyncTask.execute must be called on the main thread. Only the pattern values are copied;
     * activeIndex is read live when the task runs.
     */
    private void saveAsync() {
        List<ParameterGroup> data = new ArrayList<>(patterns.size());

        // Snapshot copies, so that other threads can't change the data while it is saved in the background.
        for (ParameterGroup pattern : patterns) {
            data.add(new ParameterGroup(pattern));
        }

        AsyncTask<List<ParameterGroup>, Void, Void> task = new AsyncTask<List<ParameterGroup>, Void, Void>() {
            @Override
            protected Void doInBackground(List<ParameterGroup>... params) {
                saveToFile(params[0]);
                return null;
            }
        };

        task.execute(data);
    }

    /**
     * Synchronized so that overlapping background saves write one at a time.
     */
    private synchronized void saveToFile(List<ParameterGroup> data) {
        try {
            JSONObject json = new JSONObject();

            // The active name comes from the live list at write time, not from the snapshot.
            json.put("active", getActivePattern().getName());

            for (ParameterGroup pattern : data) {
                JSONObject obj = new JSONObject();

                for (FloatRangeProperty param : pattern.getParameters()) {
                    obj.put(param.name, param.getRoundedValue());
                }

                json.put(pattern.getName(), obj);
            }

            if (file != null) {
                if (file.exists()) {
                    FileUtils.writeJson(file, json);
                    lastSaveTime = System.currentTimeMillis();
                } else {
                    try {

                        // A false result means nothing is written and lastSaveTime is not
                        // advanced.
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
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for an unknown name, so a miss cannot be told apart from a match on the first
     * pattern.
     */
    public int indexOfPattern(String name) {
        for (int i = 0; i < patterns.size(); ++i) {
            if (patterns.get(i).getName().equals(name)) return i;
        }

        return 0;
    }

    public interface PatternListener {
        void onPatternSelected(ParameterGroup pattern);
    }

}
