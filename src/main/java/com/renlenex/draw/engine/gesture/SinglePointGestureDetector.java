/*
 * Tracks one finger for a tool that must first be armed: an armed touch starts on its first move
 * with pointer 0, reports that pointer's position on later moves, and ends on lift, while a touch
 * that begins unarmed is ignored.
 */
package com.renlenex.draw.engine.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

public class SinglePointGestureDetector extends GestureDetector {
	public static interface SinglePointListener {
		void onEnd();

		void onStart(PointF point);

		void onMove(PointF point);
	}

	private int pointerId;
	/**
	 * Reused for every callback, so listeners must copy it to keep a position.
	 */
	private PointF point = new PointF();
	private SinglePointListener listener;

	private boolean armed;

	public void setListener(SinglePointListener listener) {
		this.listener = listener;
	}
	
	public void setArmed(boolean armed) {
		this.armed = armed;
		this.state = GestureDetectorState.PRE_HANDLING;
	}

	@Override
	public void handleEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (armed) {
				state = GestureDetectorState.PRE_HANDLING;
			} else {
				state = GestureDetectorState.DEFAULT;
			}
			
			break;
		case MotionEvent.ACTION_UP:
			// Also fires for an armed touch lifted before moving, so onEnd can arrive without a
			// preceding onStart.
			if (state == GestureDetectorState.HANDLING || state == GestureDetectorState.PRE_HANDLING) {
				listener.onEnd();
			}
			state = GestureDetectorState.DEFAULT;
			break;

		case MotionEvent.ACTION_MOVE: {
			if (state == GestureDetectorState.PRE_HANDLING && armed) {
				state = GestureDetectorState.HANDLING;
				this.pointerId = event.getPointerId(0);
				point.set(event.getX(0), event.getY(0));
				listener.onStart(point);
			} else if (state == GestureDetectorState.HANDLING) {
				// Skipped when the tracked finger is missing from this event.
				int index = event.findPointerIndex(this.pointerId);
				if (index < event.getPointerCount() && index >= 0) {
					point.set(event.getX(index), event.getY(index));
					listener.onMove(point);
				}
				
			}

		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Ends only when the lifted finger is the one being tracked.
			if (pointerId == this.pointerId) {
				if (state == GestureDetectorState.HANDLING || state == GestureDetectorState.PRE_HANDLING) {
					listener.onEnd();
				}
				state = GestureDetectorState.DEFAULT;
			}
			break;

		}
	}

}
