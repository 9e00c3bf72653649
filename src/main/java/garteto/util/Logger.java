/*
 * Thin wrapper over android.util.Log: debug joins its arguments and logs them only while enabled,
 * while both error methods log under the shared tag whatever enabled holds.
 */
package garteto.util;

import android.util.Log;

public class Logger {

	public static boolean enabled = true;
	public static String tag = "sin";

	/**
	 * The tag parameter hides the static tag; returns 0 when disabled, without building the
	 * string.
	 */
	public static int debug(String tag, Object... objects) {
		if (enabled) {
			StringBuilder sb = new StringBuilder();
			for (Object o : objects) {
				// A null argument is appended as the text "null".
				sb.append(o);
			}
			return Log.d(tag, sb.toString());
		}
		return 0;
	}

	public static int error(String message) {
		return Log.e(tag, message);
	}

    public static int errorMessages(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        return Log.e(tag, sb.toString());
    }

}
