/*
 * The startup paywall is due only when four conditions all hold: no pro membership, pro is
 * available, the startup_paywall flag is unset, and there have been at least three app opens.
 * shouldShowPaywall records nothing, so the caller must call markShown once the paywall has been
 * shown, or it stays due at every later start.
 */
package settings;

import android.content.Context;

import com.zendelix.sdk.objects.ooi.verbose.User;

import app.feature.FeatureChecker;

/** Decides whether the startup paywall is due: once, for users without pro, after a few opens. */
public class PaywallChecker {
    private final AppPrefs.ShownFlags flags;
    private static final int MIN_OPENS = 3;
    private final Context context;

    public PaywallChecker(Context context) {
        // ProPaywallHelper keeps its reminder time in this same paywall_prefs file.
        flags = new AppPrefs.ShownFlags(context, "paywall_prefs");
        this.context = context.getApplicationContext();
    }

    public boolean shouldShowPaywall(User user) {
        boolean isPro = user != null && user.getMembership() != null && user.getMembership().isProUser();
        return !isPro && FeatureChecker.isProAvailable(context) && flags.shouldShow("startup_paywall")
                && new AppOpenTracker(context).getOpenCount() >= MIN_OPENS;
    }

    public void markShown() {
        flags.markShown("startup_paywall");
    }
}
