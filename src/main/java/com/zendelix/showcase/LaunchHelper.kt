/*
 * Each entry point updates the private "launch_helper" preferences and then reports one analytics
 * event. Only a regular start raises the counter, and every start overwrites the deep-link flag.
 */
package com.zendelix.showcase

import android.content.Context

/** Remembers how the app was last opened (regular start or deep link) and counts regular starts. */
object LaunchHelper {
    private const val PREFS = "launch_helper"
    private const val KEY_LAST_DEEP_LINK = "last_start_deep_link"
    private const val KEY_REGULAR_STARTS = "regular_starts"

    @JvmStatic
    fun onRegularStart(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Count and flag go into one edit. A missing count reads as 0, so the first regular start
        // stores 1.
        prefs.edit().putBoolean(KEY_LAST_DEEP_LINK, false)
            .putInt(KEY_REGULAR_STARTS, prefs.getInt(KEY_REGULAR_STARTS, 0) + 1).apply()
        Analytics.track("start_regular")
    }

    @JvmStatic
    fun onDeepLinkStart(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LAST_DEEP_LINK, true).apply()
        Analytics.track("start_deep_link")
    }
}
