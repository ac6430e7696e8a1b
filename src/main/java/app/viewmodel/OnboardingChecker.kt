/*
 * Keeps a shown-flag in private shared preferences: the first call sets it, then reports true only
 * if a partner_link__url string resource exists.
 */
package app.viewmodel

import android.app.Application
import android.content.Context

/** Decides whether the partner page is offered at start: once per installation. */
object OnboardingChecker {
    private const val PREFS = "onboarding"
    private const val KEY_PARTNER_LINK = "partner_link_shown"

    @JvmStatic
    fun shouldShowPartnerLink(app: Application): Boolean {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PARTNER_LINK, false)) return false
        // The flag is written before the resource check, so a first call that finds no resource
        // still makes all later calls return false.
        prefs.edit().putBoolean(KEY_PARTNER_LINK, true).apply()
        return app.resources.getIdentifier("partner_link__url", "string", app.packageName) != 0
    }
}
