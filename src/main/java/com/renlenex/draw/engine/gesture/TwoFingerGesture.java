/*
 * Tracks a pair of fingers. A second finger arms it in POSSIBLE with both start points recorded;
 * once the two fingers' distances from their starts add up to moveThreshold it switches to
 * HANDLING and reports both points on each move. Lifting a tracked finger while three or more are
 * down swaps in another finger by ending and restarting; dropping to one finger or lifting all
 * resets it.
 */
package com.renlenex.draw.engine.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.util.Geom;

public class TwoFingerGesture extends GestureDetector {
	public static interface TwoFingerListener {
		void onReset();

		void onStart(PointF first, PointF second);

		void onMove(PointF first, PointF second);

		void onEnd(PointF first, PointF second);
	}

	private float moveThreshold;

	/**
	 * This and secondaryIndex hold pointer ids, as assigned in handleEvent; -1 marks one as unset.
	 */
	private int primaryIndex;
	private int secondaryIndex;

	private PointF firstPoint = new PointF();
	private PointF secondPoint = new PointF();

	private PointF firstStart = new PointF();
	private PointF secondStart = new PointF();

	private TwoFingerListener listener;

	public TwoFingerGesture(TwoFingerListener listener, float density) {
		assert listener != null;
		this.listener = listener;
		// 20 density-scaled pixels of combined travel; at density 1.5 that is 30 px, so finger
		// moves of 12 and 20 px start the gesture.
		moveThreshold = 20 * density;
	}

	public void setMoveThreshold(float moveThreshold) {
		this.moveThreshold = moveThreshold;
	}

	@Override
	public void handleEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int pointerCount = event.getPointerCount();
		int index = event.getActionIndex();
		// From here index holds the pointer id, not its position in the event.
		index = event.getPointerId(index);
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			primaryIndex = index;
			secondaryIndex = -1;
			state = GestureDetectorState.DEFAULT;
		}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (state == GestureDetectorState.HANDLING) {
				listener.onReset();
				listener.onEnd(firstPoint, secondPoint);
			}
			state = GestureDetectorState.DEFAULT;
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			if (state == GestureDetectorState.POSSIBLE) {
				updatePoints(event);
				float dist1 = Geom.distanceBetween(firstPoint, firstStart);
				float dist2 = Geom.distanceBetween(secondPoint, secondStart);
				if (dist1 + dist2 >= moveThreshold) {
					state = GestureDetectorState.HANDLING;
					listener.onStart(firstPoint, secondPoint);
				}
			} else if (state == GestureDetectorState.HANDLING) {
				updatePoints(event);
				listener.onMove(firstPoint, secondPoint);
			}
		}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Only the first extra finger of a sequence arms detection; more fingers while
			// POSSIBLE or HANDLING are not recorded here.
			if (state == GestureDetectorState.DEFAULT) {
				// This is the second finger going down
				if (secondaryIndex == -1) {
					secondaryIndex = index;
				}
				updatePoints(event);
				firstStart.set(firstPoint);
				secondStart.set(secondPoint);
				state = GestureDetectorState.POSSIBLE;
			}
		}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// The event still counts the lifting finger, so 2 means one finger will remain and the
			// gesture resets.
			if (pointerCount == 2) {
				updatePoints(event);
				listener.onReset();
				if (state == GestureDetectorState.HANDLING) {
					listener.onEnd(firstPoint, secondPoint);
				}
				state = GestureDetectorState.DEFAULT;
				secondaryIndex = -1;
			}
			// Reached only with three or more fingers down; a replacement is taken from the
			// untracked ones and reported as a new onStart.
			if (state == GestureDetectorState.HANDLING) {
				if (primaryIndex == index) {
					updatePoints(event);
					listener.onEnd(firstPoint, secondPoint);
					primaryIndex = findOtherPointer(event, primaryIndex, secondaryIndex);
					updatePoints(event);
					listener.onStart(firstPoint, secondPoint);
				} else if (secondaryIndex == index) {
					updatePoints(event);
					listener.onEnd(firstPoint, secondPoint);
					secondaryIndex = findOtherPointer(event, primaryIndex, secondaryIndex);
					updatePoints(event);
					listener.onStart(firstPoint, secondPoint);
				}
			}
		}
			break;
		}
	}

	/**
	 * Returns the id of the last pointer in the event whose id is not excluded, or -1 if none: ids
	 * 0, 1, 2 with 0 and 1 excluded give 2.
	 */
	private int findOtherPointer(MotionEvent event, int... ids) {
		int otherIndex = -1;
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			int id = event.getPointerId(i);
			boolean good = true;
			for (int other : ids) {
				if (id == other) {
					good = false;
					break;
				}
			}
			if (good) {
				otherIndex = id;
			}
		}
		return otherIndex;
	}

	/**
	 * Rechooses any id that is unset or absent from the event, and keeps secondary distinct from
	 * primary.
	 */
	private void ensurePointers(MotionEvent event) {
		if (primaryIndex == -1 || event.findPointerIndex(primaryIndex) == -1) {
			primaryIndex = findOtherPointer(event);
		}
		if (secondaryIndex == -1 || event.findPointerIndex(secondaryIndex) == -1 || secondaryIndex == primaryIndex) {
			secondaryIndex = findOtherPointer(event, primaryIndex);
		}
	}

	private void updatePoints(MotionEvent event) {
		ensurePointers(event); // make sure that primaryIndex and secondaryIndex are set
		int firstIndex = event.findPointerIndex(primaryIndex);
		int secondIndex = event.findPointerIndex(secondaryIndex);
		// A finger not found keeps its previous position, so with one finger down secondPoint
		// holds its last value.
		if (firstIndex >= 0 && firstIndex < event.getPointerCount()) {
			firstPoint.set(event.getX(firstIndex), event.getY(firstIndex));
		}
		if (secondIndex >= 0 && secondIndex < event.getPointerCount()) {
			secondPoint.set(event.getX(secondIndex), event.getY(secondIndex));
		}
	}
}
