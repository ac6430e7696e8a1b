/*
 * Tells whether reachability can be used, which holds while the device is online. It also attaches
 * preference listeners to the file that ReachabilityPrefs writes, so callers hear about changes to
 * the switch.
 */
package pe;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import se.DeviceSettings;

/** Reachability (a travel-time service) can be used while the device is online. */
public class ReachabilityState {
    private final Context context;

    public ReachabilityState(Context context) {
        // Keeps only the application context, so this object does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public boolean isAvailable() {
        // The cast relies on the stored application context being the Application.
        return DeviceSettings.getInstance((Application) context).getConnectivity().isOnline();
    }

    /**
     * SharedPreferences keeps its listeners only weakly, so the caller must hold a reference to
     * the listener and later unregister that same instance.
     */
    public static void register(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        context.getApplicationContext().getSharedPreferences(ReachabilityPrefs.PREFS, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregister(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        context.getApplicationContext().getSharedPreferences(ReachabilityPrefs.PREFS, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(listener);
    }
}
