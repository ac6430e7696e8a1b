package settings;

import android.content.Context;

/**
 * Coach mark for the download button: pending until shown once, and only shown while enabled
 * (enabled once the startup dialogs have closed).
 */
public class WizardHelper {
    private final AppPrefs.ShownFlags flags;
    static final String FILE = "coach_marks";
    private static boolean sEnabled;

    public WizardHelper(Context context) {
        flags = new AppPrefs.ShownFlags(context, FILE);
    }

    public boolean isHighlightPending() {
        return flags.shouldShow("download_highlight");
    }

    public void setHighlightShown() {
        flags.markShown("download_highlight");
    }

    public boolean canShowHighlight() {
        return sEnabled && isHighlightPending();
    }

    public void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }
}
