/*
 * Wraps ShownFlags over the onboarding_prefs file. OnboardingState reads the same file and
 * OnboardingReset clears it, which is why FILE is package-visible.
 */
package settings;

import android.content.Context;

/** Shown flags of onboarding and knowledge pages. */
public class OnboardingPreferences {
    private final AppPrefs.ShownFlags flags;
    static final String FILE = "onboarding_prefs";

    public OnboardingPreferences(Context context) {
        flags = new AppPrefs.ShownFlags(context, FILE);
    }

    public boolean shouldShow(String key) {
        return flags.shouldShow(key);
    }

    public void markShown(String key) {
        flags.markShown(key);
    }
}
