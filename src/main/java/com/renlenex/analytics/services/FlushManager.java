/*
 * Both flush methods start the scheduler only when their flushing-state flag is false and either
 * force is true or their retry-mode flag is false. Before starting, they stop any running flush
 * and clear retry mode. The send interval is stored in the same preferences, and changing it
 * clears all four flags and pushes the new interval to both schedules.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton that gates flushes with flags in the "com.renlenex.analytics" preferences and leaves
 * timing to RetryFlushScheduler.
 */
public class FlushManager {

    private static FlushManager instance;

    public void setSendInterval(long sendInterval) {
        // An equal value does nothing; a new value is saved, kept in memory and applied through
        // resetFlushState.
        if (this.sendInterval != sendInterval) {
            preferences.edit().putLong("preferences_send_interval", sendInterval).apply();
            this.sendInterval = sendInterval;
            resetFlushState();
        }
    }

    /**
     * Defaults to 120000; the constructor replaces it with the stored value, falling back to the
     * same 120000.
     */
    private long sendInterval = 2 * 60 * 1000;
    private SharedPreferences preferences;

    private FlushScheduler scheduler;

    private FlushManager(Context context) {
        scheduler = RetryFlushScheduler.getInstance(context);
        preferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        sendInterval = preferences.getLong("preferences_send_interval", 2 * 60 * 1000);
    }

    public void resetFlushState() {
        // The flags are cleared before the scheduler is stopped and both intervals are reapplied,
        // so the next flush call is not blocked by stale flags.
        preferences.edit()
                .putBoolean("preferences_events_retry_mode", false)
                .putBoolean("preferences_net_requests_retry_mode", false)
                .putBoolean("event_flushing_state", false)
                .putBoolean("network_monitoring_flushing_state", false)
                .apply();
        stopAllFlushing();
        setEventInterval(sendInterval);
        setNetRequestInterval(sendInterval);
    }

    public static FlushManager getInstance(Context context) {
        if (instance == null) {
            instance = new FlushManager(context);
        }

        return instance;
    }

    public void setEventInterval(long interval) {
        scheduler.setEventInterval(interval);
    }

    public void setNetRequestInterval(long interval) {
        scheduler.setNetRequestInterval(interval);
    }

    public void stopEventFlushing() {
        scheduler.stopEventFlushing();
    }

    public void stopNetRequestFlushing() {
        scheduler.stopNetRequestFlushing();
    }

    public void stopAllFlushing() {
        scheduler.stopAllFlushing();
    }

    public void flushEvents(boolean force) {

        // A flush already marked in progress blocks even a forced call, while retry mode blocks
        // only unforced calls. For example, with flushing false, retry true and force false
        // nothing happens; with force true the flush restarts.
        if ((!preferences.getBoolean("event_flushing_state", false))
                && (force || !preferences.getBoolean("preferences_events_retry_mode", false))) {
            stopEventFlushing();
            preferences.edit().putBoolean("preferences_events_retry_mode", false).apply();
            scheduler.startEventFlushing();
        }
    }

    public void flushNetRequests(boolean force) {

        if ((!preferences.getBoolean("network_monitoring_flushing_state", false))
                && (force || !preferences.getBoolean("preferences_net_requests_retry_mode", false))) {
            stopNetRequestFlushing();
            preferences.edit().putBoolean("preferences_net_requests_retry_mode", false).apply();
            scheduler.startNetRequestFlushing();
        }
    }
}
