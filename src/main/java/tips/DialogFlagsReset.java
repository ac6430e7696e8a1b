/*
 * Clears every entry in the DialogTracker preference file, so the one-time dialogs are shown
 * again.
 */
package tips;

import android.content.Context;

import settings.DialogTracker;

/** Shows the one-time dialogs again. */
public class DialogFlagsReset {
    private final Context context;

    public DialogFlagsReset(Context context) {
        this.context = context;
    }

    public void reset() {
        // apply writes the cleared file in the background.
        context.getSharedPreferences(DialogTracker.FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
