/*
 * Couples a primary detector to its dependents so the primary takes over once it reaches a chosen
 * state, HANDLING unless another is given.
 */
package com.renlenex.draw.engine.gesture;

// Disables the dependent detectors once the primary detector reaches the trigger state
public class ExclusiveGesture extends DependentGesture {
	private final GestureDetector.GestureDetectorState triggerState;
	public ExclusiveGesture(GestureDetector primary,
			GestureDetector... dependents) {
		this(GestureDetector.GestureDetectorState.HANDLING, primary, dependents);
	}
	public ExclusiveGesture(GestureDetector.GestureDetectorState triggerState, 
			GestureDetector primary,
			GestureDetector... dependents) {
		super(primary, dependents);
		this.triggerState = triggerState;
	}

	@Override
	public void update() {
		// Only disables; dependents stay DISABLED until the dispatcher resets every detector to
		// DEFAULT on the next ACTION_DOWN.
		if (primary.state == triggerState) {
			for (GestureDetector detector : dependents) {
				detector.state = GestureDetector.GestureDetectorState.DISABLED;
			}
		}
	}

}
