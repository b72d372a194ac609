/*
 * Static access to the default shared preferences. init must run before any get or put, or prefs
 * is still null. Each put stores one key and saves it with apply.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Key/value settings kept in the app's default SharedPreferences.
 */
public final class Prefs {
    private static SharedPreferences prefs;

    /** Called once at app start with the application context. */
    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String get(String key) {
        return prefs.getString(key, null);
    }

    /** The stored value of the given type, or the default when none is stored. */
    public static <T> T get(String key, T defaultValue, Class<T> type) {
        // Reads the whole map so the stored type can be checked. A value of another type, for
        // example an int asked for as a Long, gives the default instead of throwing.
        Object value = prefs.getAll().get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public static void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
