/*
 * Abstract base for touch detectors: each subclass reads events in handleEvent and moves through
 * the shared state enum, which the dispatcher and dependent rules also write directly.
 */
package com.renlenex.draw.engine.gesture;

import android.view.MotionEvent;

public abstract class GestureDetector {
	public static enum GestureDetectorState {
		DEFAULT,//初始状态
		POSSIBLE,//可能状态
		PRE_HANDLING,//预处理状态
		HANDLING,//处理状态
		DISABLED//禁用状态
	}
	protected GestureDetectorState state = GestureDetectorState.DEFAULT;
	
	/**设置GestureDetector状态
	 * @param state GestureDetector状态
	 */
	public void setState(GestureDetectorState state) {
		this.state = state;
	}
	public abstract void handleEvent(MotionEvent event);
	
	
}
