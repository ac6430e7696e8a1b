package settings;

import android.content.Context;

/** Shown flags of one-time dialogs. */
public class DialogTracker {
    private final AppPrefs.ShownFlags flags;
    public static final String FILE = "dialog_prefs";

    public DialogTracker(Context context) {
        flags = new AppPrefs.ShownFlags(context, FILE);
    }

    public boolean shouldShow(String key) {
        return flags.shouldShow(key);
    }

    public void markShown(String key) {
        flags.markShown(key);
    }

    /** Forgets that the dialog of [key] was shown, so it may show again. */
    public void clear(String key) {
        flags.prefs.edit().remove("shown_" + key).apply();
    }
}
