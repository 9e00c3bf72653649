/*
 * Holds a named, categorised list of float range properties that can be looked up by name, copied,
 * and written to or read from an object stream in one fixed field order. Value change and commit
 * callbacks from the properties are passed on to the group's own listeners, which are kept in a
 * set and are not carried over by copying or stream reading.
 */
package com.renlenex.draw.engine.floodfill;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import garteto.property.FloatRangeProperty;

public class ParameterGroup implements FloatRangeProperty.FloatRangeListener {
	public interface ParameterGroupListener {
		public void onParameterAdded(ParameterGroup group, FloatRangeProperty param);
		public void onParameterRemoved(ParameterGroup group, FloatRangeProperty param);
	}
	
	/**
	 * Stays null after the three-string constructor until setParameters is called, so
	 * findParameter, getValue and writeTo need that call first.
	 */
	private List<FloatRangeProperty> parameters;
	private final String name;
	private final String category;
	private final String key;
	/**
	 * A HashSet, so adding the same listener twice keeps one entry and notification order is not
	 * fixed.
	 */
	private final Set<ParameterGroupListener> listeners;
	
	
	
	/**
	 * Builds each property anew from the source's, passing this group to the FloatRangeProperty
	 * constructor; the copy gets its own list and starts with no listeners.
	 */
	public ParameterGroup(ParameterGroup other) {
		this.name = other.name;
		this.category = other.category;
		this.key = other.key;
		this.listeners = new HashSet<ParameterGroupListener>();
		
		parameters = new ArrayList<FloatRangeProperty>(other.parameters.size());
		for (FloatRangeProperty par : other.parameters) {
			parameters.add(new FloatRangeProperty(par, this));
		}
	}
	
	public ParameterGroup(String name, String category, String key) {
		this.name = name;
		this.category = category;
		this.key = key;
		this.listeners = new HashSet<ParameterGroupListener>();
	}
	
	public ParameterGroup(ObjectInputStream in) throws IOException {
		// Reads name, category and key in the order writeTo writes them, then the count and that
		// many properties.
		this(in.readUTF(), in.readUTF(), in.readUTF());
		int paramCount = in.readInt();
		parameters = new ArrayList<FloatRangeProperty>(paramCount);
		for (int i = 0; i < paramCount; i++) {
			parameters.add(new FloatRangeProperty(in));
		}
	}
	
	public void writeTo(ObjectOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(category);
		out.writeUTF(key);
		out.writeInt(parameters.size());
		for (FloatRangeProperty frp : parameters) {
			frp.write(out);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getKey() {
		return key;
	}
	
	public void addListener(ParameterGroupListener l) {
		listeners.add(l);
	}
	
	public void removeListener(ParameterGroupListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up in this group.
	 */
	public void setParameters(List<FloatRangeProperty> params) {
		this.parameters = params;
	}
	
	public List<FloatRangeProperty> getParameters() {
		return parameters;
	}
	
	public float getValue(String name) {
		return getValue(name, 0);
	}
	
	/**
	 * Falls back to defVal, widened to float, when no parameter has that name; a missing name with
	 * defVal 3 returns 3.0f.
	 */
	public float getValue(String name, int defVal) {
		FloatRangeProperty param = findParameter(name);
		if (param == null) {
			return defVal;
		}
		return param.getRoundedValue();
	}
	
	/**
	 * Linear scan returning the first property whose name matches, or null when none does.
	 */
	public FloatRangeProperty findParameter(String name) {
		for (FloatRangeProperty param : parameters) {
			if (param.name.equals(name))
				return param;
		}
		return null;
	}

	@Override
	public void onValueChanged(FloatRangeProperty param) {
		for (ParameterGroupListener listener : listeners) {
			listener.onParameterAdded(this, param);
		}
	}

	@Override
	public void onValueCommitted(FloatRangeProperty param) {
		for (ParameterGroupListener listener : listeners) {
			listener.onParameterRemoved(this, param);
		}
	}
	
}
