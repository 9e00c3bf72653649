/*
 * Holds one named, ordered list of shape item names together with the index of the selected item,
 * read from a JSON object with "name", "active_item" and "items".
 */
package garteto.library;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShapeGroup {

    private String name = "";
    private int activeItem = 0;
    private List<String> items = new ArrayList<>();

    public ShapeGroup(JSONObject data) throws JSONException {
        name = data.getString("name");
        // Not range-checked; getActiveItemName throws if this index lies outside the items list.
        activeItem = data.getInt("active_item");
        JSONArray arrayData = data.getJSONArray("items");
        for (int i = 0; i < arrayData.length(); i++) {
            items.add(arrayData.getString(i));
        }

    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getActiveItem() {
        return activeItem;
    }

    public int getItemCount() {
        return items.size();
    }

    public String getName() {
        return name;
    }

    public String getItem(int index) {
        return items.get(index);
    }

    public String getActiveItemName() {
        return items.get(activeItem);
    }

    /**
     * Package-private, so only the library package can change the selection; the index is not
     * checked.
     */
    void setActiveItem(int selectedIndex) {
        activeItem = selectedIndex;
    }

    /**
     * An unknown name selects item 0, because indexOfItem falls back to the first item.
     */
    void selectItem(String shapeName) {
        int index = indexOfItem(shapeName);
        if (index != -1) {
            activeItem = index;
        }
    }

    // Falls back to the first item when no item has the given name
    public int indexOfItem(String name) {
        for (int i = 0; i < items.size(); i++) {
            String shape = items.get(i);
            if (shape.equals(name)) {
                return i;
            }
        }
        return 0;
    }
}
