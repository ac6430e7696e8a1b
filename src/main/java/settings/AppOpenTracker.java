/*
 * Keeps an open counter and the time of the last open in the app_open preferences file; each track
 * call adds one and overwrites the time.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/** Counts app opens and remembers the last one. */
public class AppOpenTracker {
    private final SharedPreferences prefs;

    public AppOpenTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_open", Context.MODE_PRIVATE);
    }

    public void track() {
        prefs.edit().putInt("count", getOpenCount() + 1).putLong("last", System.currentTimeMillis()).apply();
    }

    public int getOpenCount() {
        // This is 0 before the first track call; the survey and startup paywall checks compare
        // against this count.
        return prefs.getInt("count", 0);
    }
}
