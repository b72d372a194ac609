/*
 * Passes a tag, a message and, for warnings and errors, an exception straight to Android's Log at
 * info, warning or error level.
 */
package o;

import android.util.Log;

/**
 * Tagged logging of the contextual platform.
 */
public final class Logger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message, Exception e) {
        Log.w(tag, message, e);
    }

    public static void error(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
