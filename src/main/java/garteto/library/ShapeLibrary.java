/*
 * Builds shape models, their parameter configs and named groups of shape types from a bundled
 * structure asset, then applies saved or default values: group selections, the active group, blend
 * modes, parameter values and icon names. Each group item is a shape type string that getShape
 * resolves to a model. Committed node edits and shape changes lead to a save, at most once per ten
 * seconds unless forced, and the data is serialized from copies on a background thread.
 */
package garteto.library;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import garteto.property.FloatRangeProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShapeLibrary {

    /**
     * Fired only by selectItem, with the shape at the newly chosen index of that group.
     */
    public interface Listener {
        void onSelectionChanged(ShapeModel shape);
    }

    private List<ShapeModel> shapes;
    private List<ShapeGroup> groups = new ArrayList<>();

    private File file;

    private Set<Listener> listeners;

    /**
     * Starts as "shape_stroke" and is replaced when the loaded values have an "activeGroup" key.
     */
    private String activeGroupName;
    /**
     * Filled by parseStructure before any shape is parsed, because parseShape looks up uids here.
     */
    private Map<String, FloatRangeProperty.Config> parameterTypes = new HashMap<>();

    /**
     * Starts at 0 and loading does not set it, so the first committed change after startup saves
     * at once.
     */
    private long lastSaveTime;
    /**
     * Set only by setActiveShape; it is separate from the group selections.
     */
    private ShapeModel activeShape;

    public ShapeLibrary(Context context, File file) {
        this.file = file;
        listeners = new HashSet<>(5);

        shapes = new ArrayList<>();
        activeGroupName = "shape_stroke";
        try {
            parseStructure(new JSONObject(FileUtils.readAsset(context, "shape_structure.json")));
            JSONObject values = new JSONObject(FileUtils.readAsset(context, "shape_default_values.json"));
            if (file == null || !file.exists()) {
                applyValues(values);
            } else {
                JSONObject json = FileUtils.readJson(file);
                // A file that cannot be read as JSON falls back to the bundled defaults; this
                // library has no conversion of an older layout.
                if (json == null) {
                    json = values;
                }
                applyValues(json);
            }
            // Shape listeners are attached only after values are applied.
            for (ShapeModel shape : shapes) {
                shape.addListener(shapeListener);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the first shape whose type equals the argument, or null when none matches; the
     * argument must not be null.
     */
    public ShapeModel getShape(String type) {
        for (ShapeModel shapes : shapes) {
            if (type.equals(shapes.getType())) {
                return shapes;
            }
        }
        return null;
    }

    /**
     * The sections go in order: parameters, then shapes that refer to them by uid, then groups
     * whose items are shape types. A JSON error stops it partway, and the parts parsed so far
     * remain.
     */
    private void parseStructure(JSONObject structure) {
        try {
            shapes.clear();
            groups.clear();
            JSONArray parametersData = structure.getJSONArray("parameters");
            for (int i = 0; i < parametersData.length(); i++) {
                JSONObject parameterData = parametersData.getJSONObject(i);
                FloatRangeProperty.Config config = new FloatRangeProperty.Config(
                        parameterData.getString("name"),
                        (float) parameterData.getDouble("min"),
                        (float) parameterData.getDouble("max"));
                parameterTypes.put(parameterData.getString("uid"), config);

            }
            JSONArray shapesData = structure.getJSONArray("shapes");
            for (int i = 0; i < shapesData.length(); i++) {
                JSONObject shapeData = shapesData.getJSONObject(i);
                shapes.add(parseShape(shapeData));
            }

            JSONArray groupsData = structure.getJSONArray("groups");
            for (int i = 0; i < groupsData.length(); i++) {
                groups.add(new ShapeGroup(groupsData.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every shape starts with the BRUSH_DRAW blend mode; applyValues may replace it.
     */
    private ShapeModel parseShape(JSONObject shape) throws JSONException {
        List<FloatRangeProperty> styles = new ArrayList<>();

        String name = shape.getString("name");
        String classType = shape.getString("type");

        ShapeModel shapeModel = new ShapeModel(name, classType, BlendMode.BRUSH_DRAW);

        JSONArray parameters = shape.getJSONArray("parameters");

        for (int j = 0; j < parameters.length(); j++) {
            String uid = parameters.getString(j);
            styles.add(new FloatRangeProperty(parameterTypes.get(uid), shapeModel));
        }
        shapeModel.setNodes(styles);
        return shapeModel;
    }

    /**
     * Returns null for an unknown name, so the helpers below, which call methods on the result,
     * need an existing group name.
     */
    public ShapeGroup getGroup(String type) {
        for (ShapeGroup group : groups) {
            if (group.getName().equals(type)) {
                return group;
            }
        }
        return null;
    }

    public int getGroupItemCount(String group) {
        return getGroup(group).getItemCount();
    }
    public int getGroupItemIndex(String group, String shape) {
        return getGroup(group).indexOfItem(shape);
    }

    /**
     * Goes through getActiveGroupName, so an empty name resolves to "shape_stroke".
     */
    public String getActiveItemName() {
        return getGroup(getActiveGroupName()).getActiveItemName();
    }

    /**
     * The item string is looked up as a shape type, giving null if no shape has that type.
     */
    public ShapeModel getGroupShape(String group, int index) {
        return getShape(getGroup(group).getItem(index));
    }

    public String getActiveGroupName() {
        return TextUtils.isEmpty(activeGroupName) ? "shape_stroke" : activeGroupName;
    }

    public void setActiveGroupName(String name) {
        activeGroupName = name;
    }

    /**
     * Updates the group's index without a range check and does not save; listeners receive the
     * shape at that index.
     */
    public void selectItem(int index, String groupName) {
        ShapeGroup group = getGroup(groupName);
        group.setActiveItem(index);
        for (Listener listener : listeners) {
            listener.onSelectionChanged(getGroupShape(group.getName(), index));
        }
    }

    public int getActiveItemIndex(String groupName) {
        return getGroup(groupName).getActiveItem();
    }

    /**
     * Reads activeGroupName directly, without the empty-name fallback that getActiveGroupName
     * applies.
     */
    public ShapeModel getSelectedShape() {
        ShapeGroup activeGroup = getGroup(activeGroupName);
        return getGroupShape(activeGroupName, activeGroup.getActiveItem());
    }

    public void setActiveShape(ShapeModel shapeModel) {
        activeShape = shapeModel;
    }

    public ShapeModel getActiveShape() {
        return activeShape;
    }

    ShapeModel.ShapeListener shapeListener = new ShapeModel.ShapeListener() {

        // A live node change does not schedule a save; a committed node or a change does.
        @Override
        public void onNodeChanged(ShapeModel shape, FloatRangeProperty style) {
        }

        @Override
        public void onNodeCommitted(ShapeModel shape, FloatRangeProperty style) {
            onShapeChanged();
        }

        @Override
        public void onChanged(ShapeModel shape) {
            onShapeChanged();
        }
    };

    private void onShapeChanged() {
        saveIfDue(false);
    }

    ///////////////////////////////////////// Save

    public void saveIfDue(boolean force) {
        if (System.currentTimeMillis() - lastSaveTime >= 10000 || force) {
            saveAsync();
        }
    }

    // Writes copies of the shapes on a background thread
    private void saveAsync() {
        // Each shape is rebuilt with the ShapeModel copy constructor on the calling thread, and
        // the task serializes those objects.
        List<ShapeModel> shapeCopies = new ArrayList<>(shapes.size());
        for (ShapeModel shape : shapes) {
            shapeCopies.add(new ShapeModel(shape));
        }
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return writeInBackground(params);
            }

            protected Void writeInBackground(Object... params) {
                writeShapes((List<ShapeModel>) params[0]);
                return null;
            }
        }.execute(shapeCopies);
    }

    /**
     * Synchronized on the library, so background saves write one at a time. The layout is
     * "activeShapes" (group name to selected item), one object per shape type with "blendMode",
     * rounded node values and "resource", and "activeGroup", which are the same keys applyValues
     * reads.
     */
    private synchronized void writeShapes(List<ShapeModel> shapes) {
        try {
            JSONObject json = new JSONObject();
            JSONObject activeItems = new JSONObject();
            for (ShapeGroup group : groups) {
                // An empty group is skipped because getActiveItemName would index into an empty
                // list.
                if (group.isEmpty()) {
                    continue;
                }
                // Group selections come from the live groups, not from the copies passed in.
                activeItems.put(group.getName(), group.getActiveItemName());
            }
            json.put("activeShapes", activeItems);
            for (ShapeModel shape : shapes) {
                JSONObject shapeJSON = new JSONObject();
                shapeJSON.put("blendMode", shape.getBlendMode().name());
                for (FloatRangeProperty style : shape.getNodes()) {
                    shapeJSON.put(style.name, style.getRoundedValue());
                }
                shapeJSON.put("resource", shape.getIconName());
                json.put(shape.getType(), shapeJSON);
            }
            json.put("activeGroup", activeGroupName);

            if (file != null) {
                if (file.exists()) {
                    FileUtils.writeJson(file, json);
                    lastSaveTime = System.currentTimeMillis();
                } else {
                    try {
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
     * Applies the values in order: group selections, active group, then per-shape values. Example:
     * {"activeShapes":{"g":"circle"},"activeGroup":"g","circle":{"width":4}} selects "circle" in
     * group g, makes g active, sets circle's "width" to 4, sets its blend mode to BRUSH_DRAW and
     * sets its icon name to "".
     */
    private void applyValues(JSONObject json) {
        try {

            JSONObject activeShapesJSON = json.optJSONObject("activeShapes");

            if (activeShapesJSON != null) {
                for (ShapeGroup group : groups) {
                    // A group that is not listed yields "", which selectItem maps to item 0
                    // through the indexOfItem fallback.
                    String selectedShape = activeShapesJSON.optString(group.getName());
                    if (selectedShape != null) {
                        group.selectItem(selectedShape);
                    }
                }
            }

            if (json.has("activeGroup")) {
                activeGroupName = json.optString("activeGroup");
            }

            for (ShapeModel shape : shapes) {
                // A shape type without an object keeps the values it was built with.
                if (!json.has(shape.getType())) {
                    continue;
                }
                JSONObject shapeJSON = json.getJSONObject(shape.getType());
                // A missing "blendMode" gives BRUSH_DRAW.
                BlendMode blendMode = BlendMode.getBlendModeByName(shapeJSON.optString("blendMode", BlendMode.BRUSH_DRAW.name()));
                shape.setBlendMode(blendMode);
                for (FloatRangeProperty style : shape.getNodes()) {
                    // A missing value leaves the parameter as it was built.
                    if (shapeJSON.has(style.name)) {
                        style.setValue((float) shapeJSON.optDouble(style.name));
                    }
                }
                // A missing "resource" sets the icon name to "".
                String shapeResName = shapeJSON.optString("resource");
                shape.setIconName(shapeResName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
