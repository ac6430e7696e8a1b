package settings;

import android.content.Context;

/** "Do not show again" flags of hint dialogs and tips. */
public class HintSettings {
    private final AppPrefs.ShownFlags flags;
    static final String FILE = "hint_prefs";

    public HintSettings(Context context) {
        flags = new AppPrefs.ShownFlags(context, FILE);
    }

    public boolean shouldShow(String key) {
        return flags.shouldShow(key);
    }

    public void markShown(String key) {
        flags.markShown(key);
    }
}
