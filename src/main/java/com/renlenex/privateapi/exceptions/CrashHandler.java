package com.renlenex.privateapi.exceptions;

import android.app.Application;
import android.content.Intent;

/**
 * On an uncaught exception, opens the crash report screen with the Throwable as the extra
 * "EXCEPTION", then lets the process end as it would have.
 */
public final class CrashHandler {
    private CrashHandler() {
    }

    public static void init(final Application application, final Class<?> reportActivity) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Intent intent = new Intent(application, reportActivity);
                intent.putExtra("EXCEPTION", throwable);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                application.startActivity(intent);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
