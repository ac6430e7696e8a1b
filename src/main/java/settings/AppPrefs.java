package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * App-wide startup preferences: first start, shown flags of startup dialogs and the survey.
 */
public class AppPrefs {
    static final String FILE = "app_prefs";
    private static final int SURVEY_MIN_OPENS = 5;
    private static final long SURVEY_MIN_AGE = TimeUnit.DAYS.toMillis(7);

    /** "Show once" flags kept in one preferences file; the resets clear the file. */
    public static final class ShownFlags {
        final SharedPreferences prefs;

        public ShownFlags(Context context, String file) {
            prefs = context.getApplicationContext().getSharedPreferences(file, Context.MODE_PRIVATE);
        }

        public boolean shouldShow(String key) {
            return !prefs.getBoolean("shown_" + key, false);
        }

        public void markShown(String key) {
            prefs.edit().putBoolean("shown_" + key, true).apply();
        }

        public static void clear(Context context, String file) {
            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    private final ShownFlags flags;
    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        flags = new ShownFlags(context, FILE);
        prefs = flags.prefs;
    }

    public boolean shouldShow(String key) {
        return flags.shouldShow(key);
    }

    public void markShown(String key) {
        flags.markShown(key);
    }

    /** Records the first start; later calls keep it. */
    public void update() {
        if (!prefs.contains("first_start"))
            prefs.edit().putLong("first_start", System.currentTimeMillis()).apply();
    }

    /**
     * The survey is offered once, after enough app opens and days since the first start. Asking
     * when it is due counts as showing it.
     */
    public boolean shouldShowSurvey(Context context) {
        if (!shouldShow("survey")) return false;
        long age = System.currentTimeMillis() - prefs.getLong("first_start", System.currentTimeMillis());
        if (new AppOpenTracker(context).getOpenCount() < SURVEY_MIN_OPENS || age < SURVEY_MIN_AGE) return false;
        markShown("survey");
        return true;
    }
}
