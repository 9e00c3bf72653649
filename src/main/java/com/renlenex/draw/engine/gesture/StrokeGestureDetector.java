/*
 * Turns a finger or stylus drag into a stroke: onStart, then onMove calls carrying speed, pressure
 * and batched history points, then onEnd or onCancel. A finger must pass a distance and hold-time
 * gate in POSSIBLE before the stroke starts in PRE_HANDLING, and a wider gate before HANDLING; a
 * stylus goes to HANDLING on touch down. A second finger while still POSSIBLE abandons the stroke.
 */
package com.renlenex.draw.engine.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.Vector2;

import junit.framework.Assert;

public class StrokeGestureDetector extends GestureDetector {
	public static interface StrokeListener {
		void onEnd();

		void onStart(float x, float y, float pressure);
		
	

		void onMove(float x, float y, float speed, float pressure, PointF[] history, int historyCount);
		
		void onCancel();

	}
	
	private float moveThreshold;


	/**
	 * Set to twice moveThreshold by setMoveThreshold; at density 2 the gates are 20 px and 40 px.
	 */
	private float handleThreshold;
	private final float dpi;// dots per inch

	private StrokeListener listener;
	private final float density;
	private long holdTime = 50;// ms

	private float startX;

	private float startY;
	private long startTime;
	private float startPressure;	
	
	private int pointerId;
	private float lastX;
	private float lastY;
	private long lastTime;

	private Vector2 velocity;


	private boolean historyEnabled;

	private PointF[] historyPoints;

	public StrokeGestureDetector(StrokeListener listener, float density) {
		Assert.assertNotNull(listener);
		this.density = density;
		this.dpi = 160 * density;
		this.listener = listener;
		setMoveThreshold(10 * density);
		this.historyEnabled = true;
		velocity = new Vector2();
		historyPoints = new PointF[20];
	}

	public void setMoveThreshold(float moveThreshold) {
		this.moveThreshold = moveThreshold;
		this.handleThreshold = moveThreshold * 2;
	}
	
	public void setHistoryEnabled(boolean enable) {
		this.historyEnabled = enable;
	}

	@Override
	public void handleEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int pointerCount = event.getPointerCount();
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		int index = event.findPointerIndex(this.pointerId);
		// Falls back to pointer index 0 when the tracked id is not in this event.
		if (index == -1) {
			index = 0;
		}
		float x = event.getX(index);
		float y = event.getY(index);
		long eventTime = event.getEventTime();
		float pressure = event.getPressure(index);
		if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
			// no pressure data for non-stylus input
			pressure = -1.0f;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startX = x;
			startY = y;
			startTime = eventTime;
			startPressure = pressure;
			lastX = x;
			lastY = y;
			lastTime = eventTime;
			
			
			pointerId = event.getPointerId(0);
			if (state == GestureDetectorState.DEFAULT) {
				state = GestureDetectorState.POSSIBLE;
			}
			// A stylus needs no movement gate and starts drawing at once.
			if (state == GestureDetectorState.POSSIBLE && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
				state = GestureDetectorState.HANDLING;
				listener.onStart(startX, startY, event.getPressure());
			}
			break;
		case MotionEvent.ACTION_UP:

			if (state == GestureDetectorState.HANDLING || state == GestureDetectorState.PRE_HANDLING) {
				listener.onEnd();
			}
			state = GestureDetectorState.DEFAULT;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == GestureDetectorState.POSSIBLE) {
				// At density 2, a finger 25 px from its start 60 ms after touch down passes, since
				// 25 is at least 20 and 60 at least 50.
				if (Geom.distance(startX, startY, x, y) >= moveThreshold && (event.getEventTime() - event.getDownTime() >= holdTime) ) {

					state = GestureDetectorState.PRE_HANDLING;
					// onStart reports the touch-down point so the stroke begins where the finger
					// landed, then trackMove sends the current point.
					listener.onStart(startX, startY, pressure);
					trackMove(x, y, eventTime, pressure);
				}
			} else if (state == GestureDetectorState.PRE_HANDLING
					|| state == GestureDetectorState.HANDLING) {
				computeVelocity(x, y, eventTime, velocity);
				int historySize = event.getHistorySize();
				// Batched samples since the last event are copied into the reused array and only
				// the first historySize entries are valid; when history is disabled or empty the
				// listener gets null and 0.
				if (historyEnabled && historySize > 0) {

					allocateHistory(historySize);
					for (int h = 0; h < historySize; h++) {
						float hx = event.getHistoricalX(h);
						float hy = event.getHistoricalY(h);
						historyPoints[h].set(hx, hy);
					}
					listener.onMove(x, y, velocity.len(), pressure,
							historyPoints, historySize);
				} else {
					listener.onMove(x, y, velocity.len(), pressure, null, 0);
				}
				// Listeners get onMove in both states; promotion only changes how
				// ACTION_POINTER_UP is treated, since only HANDLING ends the stroke there.
				if (state == GestureDetectorState.PRE_HANDLING && (Geom.distance(startX, startY, x, y) >= handleThreshold) && 
						(event.getEventTime() - startTime >= holdTime)) { //判断能不能进到HANDLING状态
					state = GestureDetectorState.HANDLING;
				}
			}
			// Updated on every move, even while still POSSIBLE, so velocity always measures from
			// the previous event.
			lastX = x;
			lastY = y;
			lastTime = eventTime;

			break;
		case MotionEvent.ACTION_CANCEL: {
			listener.onCancel();
			state = GestureDetectorState.DEFAULT;
		
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (pointerId == this.pointerId) {
				if (state == GestureDetectorState.HANDLING) {
					state = GestureDetectorState.DEFAULT;
					listener.onEnd();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger before the stroke starts drops it; DEFAULT is not handled on move,
			// so nothing more happens until the next touch down.
			if (state == GestureDetectorState.POSSIBLE) {
				state = GestureDetectorState.DEFAULT;
			}
			break;
		}
	}

	private void trackMove(float x, float y, long time, float pressure) {
		computeVelocity(x, y, time, velocity);

		lastX = x;
		lastY = y;
		lastTime = time;

		listener.onMove(x, y, velocity.len(), pressure, null, 0);
	}

	/**
	 * Speed in millimetres per millisecond: at 320 dpi a 320 px move over 16 ms is 25.4 mm / 16,
	 * about 1.59. dt is at least 1, so equal timestamps don't divide by zero.
	 */
	private void computeVelocity(float x, float y, long time, Vector2 velocity) {
		float dx = x - lastX;
		float dy = y - lastY;
		dx = dx * 25.4f / dpi; // mm
		dy = dy * 25.4f / dpi; // mm
		long dt = Math.max(time - lastTime, 1);
		velocity.set(dx / dt, dy / dt);
	}

	/**
	 * Grows the array when it is too small and fills every slot with a new PointF on each call.
	 */
	private void allocateHistory(int count) {
		if (historyPoints == null || historyPoints.length < count) {
			historyPoints = new PointF[count];
		}
		for (int i = 0; i < historyPoints.length; i++) {
			historyPoints[i] = new PointF();
		}
	}

}
