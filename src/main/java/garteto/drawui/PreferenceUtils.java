package garteto.drawui;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Central place to store preference value.
 *
 */
public class PreferenceUtils {

    /**
     * Puts the float preference.
     *
     * @param context The context
     * @param key the preference name
     * @param value the value
     */
    public static void putFloat(Context context, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
    }

    /** Puts the integer preference. */
    public static void putInt(Context context, String key, int value) {
        // apply() writes to disk in the background, but a read right after already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    /** Gets the integer preference. */
    public static int getInt(Context context, String key, int defaultValue) {
        // Throws ClassCastException when the key holds a value of another type.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    /** Puts the boolean preference. */
    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** Gets the boolean preference. */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /** Puts the string preference. */
    public static void putString(Context context, String key, String value) {
        // A null value removes the key, so later reads return the default.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /** Gets the string preference. */
    public static String getString(Context context, String key, String defaultValue) {
        // Every method here uses the default preferences file, so keys share one namespace with
        // other users of it.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
