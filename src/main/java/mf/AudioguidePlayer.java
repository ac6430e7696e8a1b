/*
 * Stores the user's audio guide switch in a private preferences file. It reports the guide as on
 * only when the app's resource flag also allows it. The static register and unregister methods let
 * callers watch that file for changes to the switch.
 */
package mf;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendelix.navigation.R;

/** Whether the audio guide is on: offered by the app and switched on by the user (after its onboarding). */
public class AudioguidePlayer {
    private static final String PREFS = "audioguide";
    private final Context context;

    public AudioguidePlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        // Both conditions must hold; before the user has stored a choice, the stored value
        // defaults to off.
        return context.getResources().getBoolean(R.bool.audioguide__enabled) && prefs(context).getBoolean("enabled", false);
    }

    /**
     * Writes only the user's choice; isEnabled can still return false when the resource flag is
     * off.
     */
    public void setEnabled(boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    public static void register(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregister(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
