/*
 * Deletes every file directly inside the files/crash_logs folder of the app's private storage.
 */
package com.renlenex.analytics.exception;

import android.content.Context;

import java.io.File;

/**
 * Removes the exception reports of an older app version.
 */
public final class ExceptionLogCleaner {
    private ExceptionLogCleaner() {
    }

    static File logDir(Context context) {
        return new File(context.getFilesDir(), "crash_logs");
    }

    public static void clean(Context context) {
        // listFiles gives null when the folder does not exist or is not a directory, and then
        // nothing is deleted.
        File[] logs = logDir(context).listFiles();
        if (logs != null) {
            for (File log : logs) {
                log.delete();
            }
        }
    }
}
