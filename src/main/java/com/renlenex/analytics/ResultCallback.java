/*
 * Single-method callback that delivers a boolean outcome and an error string.
 */
package com.renlenex.analytics;

public interface ResultCallback {
    void onResult(boolean serverResponse, String error);
}
