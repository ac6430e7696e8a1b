/*
 * Passes the tag and message to Log.d at debug level.
 */
package utils;

import android.util.Log;

/** Debug-level log lines. */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
