/*
 * Writes single float or int values to the app's default shared preferences, fetching the
 * preferences object anew on each call.
 */
package com.renlenex.color_picker_lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    public static void saveFloatPreference(Context context, String key, float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // apply() updates memory at once and writes to disk in the background, without reporting
        // failure.
        prefs.edit().putFloat(key, value).apply();
    }

    public static void saveIntPreference(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(key, value).apply();
    }
}
