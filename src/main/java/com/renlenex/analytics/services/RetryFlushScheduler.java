/*
 * Drives the dispatcher's two flush loops from one background HandlerThread. Each Runnable starts
 * a flush, and its listener schedules the next run, so each channel runs on a self-rescheduling
 * chain. The listener's flag sets the next delay and is also stored in shared preferences as that
 * channel's retry mode. The base delays start at zero, so a chain started before setEventInterval
 * or setNetRequestInterval reschedules with no delay.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Schedules event and network request flushes on a background thread. After a failed flush the delay
 * doubles; after a successful one it returns to the base interval.
 */

public class RetryFlushScheduler implements FlushScheduler {
    private static RetryFlushScheduler instance;

    private Context context;
    private SharedPreferences preferences;

    private Handler handler;

    private long baseEventsDelay;
    private long baseNetRequestsDelay;

    private long eventsDelay;
    private long netRequestsDelay;

    /**
     * Checked before each reschedule, because a flush still running when stop is called would
     * otherwise post its task again after removeCallbacks has run.
     */
    private volatile boolean eventsStopped;
    private volatile boolean netRequestsStopped;

    private Runnable eventsFlushTask = new Runnable() {
        @Override
        public void run() {
            AnalyticsDispatcher.getInstance(context).flushEvents(new SendModeListener() {
                @Override
                public void onSendModeChanged(boolean isDirectSendMode) {
                    if (isDirectSendMode) {
                        preferences.edit().putBoolean("preferences_events_retry_mode", false).apply();
                        // Success or an empty backlog sets the delay back to the base interval.
                        eventsDelay = baseEventsDelay;
                        rescheduleEvents();
                    } else {
                        preferences.edit().putBoolean("preferences_events_retry_mode", true).apply();
                        // Each consecutive failure doubles the delay, for example from a base of
                        // 30000 ms to 60000 and then 120000, until a success resets it.
                        eventsDelay *= 2;
                        rescheduleEvents();
                    }
                }
            });
        }
    };

    private Runnable netRequestsFlushTask = new Runnable() {
        @Override
        public void run() {
            AnalyticsDispatcher.getInstance(context).flushNetRequests(new SendModeListener() {
                @Override
                public void onSendModeChanged(boolean isDirectSendMode) {
                    if (isDirectSendMode) {
                        preferences.edit().putBoolean("preferences_net_requests_retry_mode", false).apply();
                        netRequestsDelay = baseNetRequestsDelay;
                        rescheduleNetRequests();
                    } else {
                        preferences.edit().putBoolean("preferences_net_requests_retry_mode", true).apply();
                        netRequestsDelay *= 2;
                        rescheduleNetRequests();
                    }
                }
            });
        }
    };

    static RetryFlushScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new RetryFlushScheduler(context);
        }
        return instance;
    }

    private RetryFlushScheduler(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);

        // Priority 10 equals Process.THREAD_PRIORITY_BACKGROUND; every posted flush task runs on
        // this thread's looper.
        HandlerThread handlerThread = new HandlerThread("ScheduleHandlerThread", 10);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void setEventInterval(long millis) {
        baseEventsDelay = millis;
        eventsDelay = baseEventsDelay;
        eventsStopped = false;
        // The first run comes one base interval after this call.
        handler.postDelayed(eventsFlushTask, millis);
    }

    private void rescheduleEvents() {
        if (!eventsStopped) {
            handler.postDelayed(eventsFlushTask, eventsDelay);
        }
    }

    @Override
    public void setNetRequestInterval(long millis) {
        baseNetRequestsDelay = millis;
        netRequestsDelay = baseNetRequestsDelay;
        netRequestsStopped = false;
        handler.postDelayed(netRequestsFlushTask, millis);
    }

    private void rescheduleNetRequests() {
        if (!netRequestsStopped) {
            handler.postDelayed(netRequestsFlushTask, netRequestsDelay);
        }
    }

    @Override
    public void startEventFlushing() {
        eventsStopped = false;
        handler.post(eventsFlushTask);
    }

    @Override
    public void startNetRequestFlushing() {
        netRequestsStopped = false;
        handler.post(netRequestsFlushTask);
    }

    @Override
    public void stopEventFlushing() {
        eventsStopped = true;
        handler.removeCallbacks(eventsFlushTask);
    }

    @Override
    public void stopNetRequestFlushing() {
        netRequestsStopped = true;
        handler.removeCallbacks(netRequestsFlushTask);
    }

    @Override
    public void stopAllFlushing() {
        eventsStopped = true;
        netRequestsStopped = true;
        // Clears every queued message on the handler, which covers both tasks at once.
        handler.removeCallbacksAndMessages(null);
    }
}
