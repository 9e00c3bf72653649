/*
 * Used by FlushManager to start, stop and time event and network request flushing separately.
 */
package com.renlenex.analytics.services;

public interface FlushScheduler {

    void startEventFlushing();

    void setEventInterval(long interval);

    void startNetRequestFlushing();

    void setNetRequestInterval(long interval);

    void stopEventFlushing();

    void stopNetRequestFlushing();

    void stopAllFlushing();
}
