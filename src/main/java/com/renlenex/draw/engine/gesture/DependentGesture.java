/*
 * Base for rules tying a primary detector to dependent ones; the dispatcher calls update after
 * each detector handles an event.
 */
package com.renlenex.draw.engine.gesture;

public abstract class DependentGesture {
	protected final GestureDetector primary;
	protected final GestureDetector[] dependents;

	public DependentGesture(GestureDetector primary, GestureDetector... dependents) {
		this.primary = primary;
		this.dependents = dependents;
	}

	public abstract void update();
}
