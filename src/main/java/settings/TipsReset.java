package settings;

import android.content.Context;

/** Shows the hint dialogs and tips again. */
public class TipsReset {
    private final Context context;

    public TipsReset(Context context) {
        this.context = context;
    }

    public void reset() {
        AppPrefs.ShownFlags.clear(context, HintSettings.FILE);
    }
}
