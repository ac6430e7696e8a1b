/*
 * Persists the on/off switch of the reachability layer in a private preferences file. The switch
 * defaults to off.
 */
package pe;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether the user has switched the reachability (travel time) layer on. */
public class ReachabilityPrefs {
    /**
     * ReachabilityState registers listeners on this same file, so setActive reaches them.
     */
    static final String PREFS = "reachability";
    private final SharedPreferences prefs;

    public ReachabilityPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isActive() {
        return prefs.getBoolean("active", false);
    }

    public void setActive(boolean active) {
        prefs.edit().putBoolean("active", active).apply();
    }
}
