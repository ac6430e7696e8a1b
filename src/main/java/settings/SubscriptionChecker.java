package settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.modules.ProjectModuleX;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import purchases.InAppPurchases;

/**
 * Checks now and then whether a pro user's subscriptions are all held by the app store account;
 * a subscription the store does not report has to be managed on the web page of the project.
 */
public class SubscriptionChecker {
    private static final long INTERVAL = TimeUnit.DAYS.toMillis(30);
    private final Context context;
    private final SharedPreferences prefs;

    public SubscriptionChecker(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("subscription_check", Context.MODE_PRIVATE);
    }

    public boolean shouldCheck(Application application) {
        return System.currentTimeMillis() - prefs.getLong("last_check", 0L) >= INTERVAL;
    }

    /** The web page to manage the subscriptions, or null when the store holds every one of them. */
    public String findSubscriptionLink(List<InAppPurchases.Entitlement> entitlements, List<String> subscriptions) {
        if (subscriptions == null || subscriptions.isEmpty()) return null;
        Set<String> owned = new HashSet<>();
        if (entitlements != null) for (InAppPurchases.Entitlement e : entitlements) owned.add(e.getProductId());
        if (owned.containsAll(subscriptions)) return null;
        return new OAX(context).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO);
    }

    public void markChecked() {
        prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
    }
}
