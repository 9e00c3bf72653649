/*
 * Feeds each motion event to every registered detector in the order added, running all dependent
 * rules after each one, so a detector that takes over can disable later detectors before they see
 * the same event.
 */
package com.renlenex.draw.engine.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class GestureDispatcher {
	private List<GestureDetector> detectors;
	private List<DependentGesture> dependents;

	public GestureDispatcher() {
		detectors = new ArrayList<GestureDetector>();
		dependents = new ArrayList<DependentGesture>();
	}

	public void addDetector(GestureDetector detector) {
		detectors.add(detector);
	}

	public void addDependent(DependentGesture gesture) {
		dependents.add(gesture);
	}

	public boolean dispatch(MotionEvent event) {
		int action = event.getActionMasked();
		// A new touch sequence clears states left from the last one, including DISABLED set by
		// dependent rules.
		if (action == MotionEvent.ACTION_DOWN) {
			for (GestureDetector detector : detectors) {
				detector.state = GestureDetector.GestureDetectorState.DEFAULT;//设置手势状态，DEFAULT:初始状态
			}
		}
		for (GestureDetector detector : detectors) {
			detector.handleEvent(event); //detectors（手势触摸检测器）在这里就立即进行了检测（支持多种检测器）
			notifyDependents();
		}
		return true;
	}

	private void notifyDependents() {
		for (DependentGesture gesture : dependents) {
			gesture.update();
		}
	}
}
