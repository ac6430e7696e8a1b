/*
 * Clears WizardHelper's whole preferences file, so every flag kept there reads as not shown again.
 */
package settings;

import android.content.Context;

/** Shows the coach marks again. */
public class CoachMarksReset {
    private final Context context;

    public CoachMarksReset(Context context) {
        this.context = context;
    }

    public void reset() {
        AppPrefs.ShownFlags.clear(context, WizardHelper.FILE);
    }
}
