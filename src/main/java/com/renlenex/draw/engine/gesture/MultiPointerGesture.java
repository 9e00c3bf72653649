/*
 * Detects a drag made with at least pointerCount fingers and reports the centroid of all tracked
 * fingers. Once enough fingers are down it records a start centroid and waits in POSSIBLE; when
 * the centroid has moved moveThreshold pixels it switches to HANDLING and calls onStart, then
 * onMove on each later move, and onEnd when the gesture stops.
 */
package com.renlenex.draw.engine.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.util.Geom;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class MultiPointerGesture extends GestureDetector {
	public static interface MultiPointerListener {
		void onEnd();

		void onStart(PointF centroid);

		void onMove(PointF centroid);
	}

	private static class PointerInfo {
		final int pointerId;
		final PointF position;
		boolean ignored;

		public PointerInfo(int pointerId) {
			this.pointerId = pointerId;
			position = new PointF();
			ignored = false;
		}
	}

	private float moveThreshold;
	private PointF startCentroid;
	private PointF centroid;
	private MultiPointerListener listener;
	private List<PointerInfo> pointers;
	private final int pointerCount;

	public MultiPointerGesture(int pointerCount, MultiPointerListener listener, float density) {
		Assert.assertNotNull(listener);
		this.pointerCount = pointerCount;
		this.listener = listener;
		// Ten density-scaled pixels; at density 2 the centroid must travel 20 px before onStart.
		this.moveThreshold = 10 * density;
		pointers = new ArrayList<PointerInfo>();
		centroid = new PointF();
		startCentroid = new PointF();
	}

	public void setMoveThreshold(float moveThreshold) {
		this.moveThreshold = moveThreshold;
	}

	@Override
	public void handleEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		int pointerId = event.getPointerId(index);
		switch (action) {
		// No break: after resetting, the first finger is recorded by the ACTION_POINTER_DOWN
		// branch below.
		case MotionEvent.ACTION_DOWN: {
			pointers.clear();
			state = GestureDetectorState.DEFAULT;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			PointerInfo info = new PointerInfo(pointerId);
			info.ignored = (state != GestureDetectorState.HANDLING);
			pointers.add(info);
			// Reaching the count starts detection from the current centroid; if a gesture was
			// running, as when a finger joins mid-gesture, it is ended first so the centroid shift
			// from the new finger is not reported as a move.
			if (pointers.size() >= pointerCount) {
				if (state == GestureDetectorState.HANDLING) {
					listener.onEnd();
				}
				state = GestureDetectorState.POSSIBLE;
				updatePointers(event);
				startCentroid.set(computeCentroid());
			}
		}
			break;
		case MotionEvent.ACTION_UP: {
			if (state == GestureDetectorState.HANDLING) {
				listener.onEnd();
			}
			state = GestureDetectorState.DEFAULT;
			pointers.clear();
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			if (state == GestureDetectorState.POSSIBLE) {
				updatePointers(event);
				PointF newCentroid = computeCentroid();
				if (Geom.distanceBetween(startCentroid, newCentroid) >= moveThreshold) {
					state = GestureDetectorState.HANDLING;
					listener.onStart(newCentroid);
				}
			} else if (state == GestureDetectorState.HANDLING) {
				updatePointers(event);
				listener.onMove(computeCentroid());
			}
		}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			int actionIndex = -1;
			for (int i = 0; i < pointers.size(); i++) {
				if (pointers.get(i).pointerId == pointerId) {
					actionIndex = i;
				}
			}
			if (actionIndex != -1) {
				boolean ignored = pointers.remove(actionIndex).ignored;
				if (ignored) {
					state = GestureDetectorState.DEFAULT;
					listener.onEnd();
				}
				ignoreOne();
			}
			// If enough fingers remain, detection restarts from their new centroid.
			if (pointers.size() >= pointerCount) {
				state = GestureDetectorState.POSSIBLE;
				updatePointers(event);
				startCentroid.set(computeCentroid());
			}
		}
			break;
		}
	}

	/**
	 * Averages every tracked position, ignored or not, dividing each term by the count; fingers at
	 * (0,0) and (10,20) give (5,10), and with no fingers it returns (0,0). The same PointF is
	 * returned on each call, so callers copy it, as startCentroid.set does.
	 */
	private PointF computeCentroid() {
		centroid.set(0, 0);
		for (PointerInfo info : pointers) {
			centroid.x += info.position.x / pointers.size();
			centroid.y += info.position.y / pointers.size();
		}
		return centroid;
	}

	/**
	 * Fingers absent from this event keep their last known position.
	 */
	private void updatePointers(MotionEvent event) {
		for (PointerInfo info : pointers) {
			int pointerIndex = event.findPointerIndex(info.pointerId);
			if (pointerIndex >= 0 && pointerIndex < event.getPointerCount()) {
				info.position.set(event.getX(pointerIndex), event.getY(pointerIndex));
			}
		}
	}

	private void ignoreOne() {
		for (PointerInfo info : pointers) {
			if (!info.ignored) {
				info.ignored = true;
				break;
			}
		}
	}
}
