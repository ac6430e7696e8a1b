/*
 * The reset touches two files: it empties onboarding_prefs and removes only the tutorial wizard
 * flag from app_prefs, keeping the survey and other flags there.
 */
package settings;

import android.content.Context;

/** Shows the onboarding pages and the startup tutorial again. */
public class OnboardingReset {
    private final Context context;

    public OnboardingReset(Context context) {
        this.context = context;
    }

    public void reset() {
        AppPrefs.ShownFlags.clear(context, OnboardingPreferences.FILE);
        // The key carries ShownFlags' shown_ prefix, so it matches
        // markShown("tutorial_wizard_dialog") on AppPrefs.
        context.getSharedPreferences(AppPrefs.FILE, Context.MODE_PRIVATE).edit().remove("shown_tutorial_wizard_dialog").apply();
    }
}
