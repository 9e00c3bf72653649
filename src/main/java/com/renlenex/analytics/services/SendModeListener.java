/*
 * Callback that receives the new send mode value when it changes.
 */
package com.renlenex.analytics.services;

public interface SendModeListener {

    void onSendModeChanged(boolean sendMode);
}
