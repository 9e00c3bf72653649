/*
 * Two-valued answer type: ACCEPT or REJECT.
 */
package com.renlenex.draw.engine.gesture;

public enum GestureResponse {
	ACCEPT,
	REJECT
};
