package com.renlenex.analytics.exception;

import android.content.Context;
import android.util.Log;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.event.AnalyticsEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import garteto.utils.AnalyticsUtils;

/**
 * Reports crashes as "_crash" analytics events, keeps reports of exceptions caught in the
 * analytics service under files/crash_logs (ExceptionLogCleaner clears them on an app update), and
 * logs the rest.
 */
public final class AnalyticsExceptionHandler {
    private static final String TAG = "AnalyticsException";

    private AnalyticsExceptionHandler() {
    }

    public static void logCrash(CrashLog crashLog) {
        AnalyticsEvent event = new AnalyticsEvent("_crash");
        event.addParam("handled", crashLog.isHandled());
        event.addParam("stack_trace", crashLog.getStackTrace());
        event.addParam("app_version", crashLog.getAppVersion());
        event.addParam("device", crashLog.getDeviceName());
        event.addParam("os_version", crashLog.getOsVersion());
        event.addParam("date", crashLog.getDate());
        PAanalytics.INSTANCE.logEvent(event);
    }

    /** Logs an exception of the analytics storage; no event, since events are stored there. */
    public static void handleException(Exception e, boolean handled) {
        report(e, handled);
    }

    public static void report(Exception e, boolean handled) {
        AnalyticsUtils.log(TAG, (handled ? "handled: " : "unhandled: ") + Log.getStackTraceString(e));
    }

    public static void reportException(Context context, Exception e, boolean handled) {
        report(e, handled);
        CrashLog log = new CrashLog.Builder(context).setThrowable(e).setHandled(handled).build();
        File dir = ExceptionLogCleaner.logDir(context);
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, System.currentTimeMillis() + ".txt"))) {
            out.write(log.getDate() + " " + log.getAppVersion() + " " + log.getDeviceName() + " "
                    + log.getOsVersion() + "\n" + log.getStackTrace());
        } catch (IOException io) {
            AnalyticsUtils.log(TAG, io.toString());
        }
    }
}
