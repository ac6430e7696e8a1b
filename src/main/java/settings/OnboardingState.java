package settings;

import android.content.Context;

/** Whether the feature onboarding has been seen; the first check counts as seeing it. */
public class OnboardingState {
    private final AppPrefs.ShownFlags flags;
    public OnboardingState(Context context) {
        flags = new AppPrefs.ShownFlags(context, OnboardingPreferences.FILE);
    }

    public boolean isCompleted() {
        if (!flags.shouldShow("feature_onboarding")) return true;
        flags.markShown("feature_onboarding");
        return false;
    }
}
