package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendelix.showcase.MainActivity;

import java.util.concurrent.TimeUnit;

import app.feature.FeatureChecker;
import appnavigation.ModuleNavigator;

/** Reminds users without pro of the pro membership, at most once per interval. */
public class ProPaywallHelper {
    private static final long INTERVAL = TimeUnit.DAYS.toMillis(14);
    private final MainActivity activity;
    private final SharedPreferences prefs;

    public ProPaywallHelper(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getApplicationContext().getSharedPreferences("paywall_prefs", Context.MODE_PRIVATE);
    }

    /** With onlyWhenDue the reminder waits for the interval since the last one. */
    public void show(boolean onlyWhenDue) {
        long now = System.currentTimeMillis();
        if (!FeatureChecker.isProAvailable(activity) || (onlyWhenDue && now - prefs.getLong("last_reminder", 0L) < INTERVAL))
            return;
        prefs.edit().putLong("last_reminder", now).apply();
        ModuleNavigator.showPaywallDialog(activity.getCurrentFragment(), "tag_paywall_dialog", null, true);
    }
}
