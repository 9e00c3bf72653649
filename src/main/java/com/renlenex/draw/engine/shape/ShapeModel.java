/*
 * Holds one editable shape: a fixed type and category, an icon name, a blend mode, a random id and
 * a list of FloatRangeProperty nodes found by name. It listens to its nodes and passes each value
 * change or commit, together with itself, to every registered ShapeListener. setBlendMode fires
 * onChanged in the same way. It can be copied, or written to and read from an object stream;
 * neither the id nor the listeners go through the stream.
 */
package com.renlenex.draw.engine.shape;

import com.renlenex.draw.engine.BlendMode;
import garteto.property.FloatRangeProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ShapeModel implements FloatRangeProperty.FloatRangeListener {

    private final String type;
    private final String category;
    private String iconName;
    private BlendMode blendMode;
    private UUID uuid;
    /**
     * Stays null after the three-argument constructor until setNodes is called; findNode,
     * getValue, write and the copy constructor all iterate it.
     */
    private List<FloatRangeProperty> nodes;
    /**
     * A HashSet, so adding the same listener twice registers it once, and notification order is
     * not defined.
     */
    private final Set<ShapeListener> listeners = new HashSet<>();

    public ShapeModel(final ShapeModel other) {

        this.type = other.type;
        this.category = other.category;
        this.iconName = other.iconName;
        this.blendMode = other.blendMode;

        // The copy gets its own new id instead of the source's.
        this.uuid = UUID.randomUUID();


        // Listeners are shared with the source, so they hear events from both models.
        for (final ShapeListener listener : other.listeners) {
            this.listeners.add(listener);
        }

        this.nodes = new ArrayList<>(other.getNodes().size());
        for (final FloatRangeProperty node : other.getNodes()) {
            // Each node is rebuilt from the source node with this model passed in, so the copy
            // holds new node objects, not the source's.
            this.nodes.add(new FloatRangeProperty(node, this));
        }
    }

    public ShapeModel(String type, String category, BlendMode blendMode) {
        uuid = UUID.randomUUID();
        this.type = type;
        this.category = category;
        this.blendMode = blendMode;
    }

    public ShapeModel(ObjectInputStream in) throws IOException {
        // Reads type, category and blend-mode name in the order write emits them, then the icon
        // name, the node count and the nodes.
        this(in.readUTF(), in.readUTF(), BlendMode.getBlendModeByName(in.readUTF()));
        iconName = in.readUTF();
        uuid = UUID.randomUUID();
        final int count = in.readInt();
        nodes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            nodes.add(new FloatRangeProperty(in));
        }
    }

    /**
     * The strings must be non-null because writeUTF throws on null. The blend mode is stored by
     * its name.
     */
    public void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(type);
        out.writeUTF(category);
        out.writeUTF(blendMode.name());
        out.writeUTF(iconName);
        out.writeInt(nodes.size());
        for (FloatRangeProperty floatRangeProperty : nodes) {
            floatRangeProperty.write(out);
        }
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getIconName() {
        return iconName;
    }

    public void addListener(final ShapeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final ShapeListener listener) {
        listeners.remove(listener);
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(final BlendMode blendMode) {
        this.blendMode = blendMode;
        notifyChanged();
    }

    public void setNodes(List<FloatRangeProperty> nodes) {
        this.nodes = nodes;
    }

    public List<FloatRangeProperty> getNodes() {
        return nodes;
    }

    public float getValue(final String name) {
        return getValueOrDefault(name, 0);
    }

    /**
     * A missing name yields the int default widened to float; for example, getValue on an absent
     * node returns 0.0.
     */
    public float getValueOrDefault(final String name, final int defaultValue) {
        final FloatRangeProperty node = findNode(name);
        return node != null ? node.getRoundedValue() : defaultValue;
    }

    /**
     * Linear scan that returns the first node whose name matches, or null, so a duplicate name
     * hides any later entry.
     */
    public FloatRangeProperty findNode(final String name) {
        for (FloatRangeProperty node : nodes) {
            if (node.name.equals(name)) {
                return node;
            }
        }
        return null;
    }

    public void notifyChanged() {
        for (final ShapeListener listener : listeners) {
            listener.onChanged(this);
        }
    }

    /**
     * FloatRangeListener callback that relays the change to each listener's onNodeChanged.
     */
    @Override
    public void onValueChanged(FloatRangeProperty changed) {

        for (final ShapeListener listener : listeners) {
            listener.onNodeChanged(this, changed);
        }
    }

    @Override
    public void onValueCommitted(FloatRangeProperty changed) {

        for (final ShapeListener listener : listeners) {
            listener.onNodeCommitted(this, changed);
        }
    }

    public boolean isLineStroke() {
        // The constant-first comparison makes a null type yield false instead of throwing.
        return "line_stroke".equals(type);
    }

    public String getIconPath() {
        // For iconName "brush" this gives "shapes/brush.svg"; a null name gives "shapes/null.svg".
        return "shapes/" + iconName + ".svg";
    }

    public interface ShapeListener {

        void onChanged(final ShapeModel shape);

        void onNodeChanged(final ShapeModel shape, final FloatRangeProperty node);

        void onNodeCommitted(final ShapeModel shape, final FloatRangeProperty node);
    }

}
