package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.content.SharedPreferences

/** Whether a buddy beacon is being sent, and to whom (user ids), kept in shared preferences. */
class BuddyBeaconSettings private constructor(context: Context) {
    internal val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isActive(): Boolean = prefs.getBoolean(KEY_ACTIVE, false)

    fun recipients(): Set<String> = prefs.getStringSet(KEY_RECIPIENTS, emptySet()) ?: emptySet()

    /** Starts sending to the recipients; an empty set stops the beacon. */
    fun setRecipients(recipients: Collection<String>) {
        prefs.edit().putBoolean(KEY_ACTIVE, recipients.isNotEmpty()).putStringSet(KEY_RECIPIENTS, recipients.toSet()).apply()
    }

    object Holder {
        private var instance: BuddyBeaconSettings? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): BuddyBeaconSettings =
            instance ?: BuddyBeaconSettings(context).also { instance = it }
    }

    companion object {
        internal const val PREFS = "buddy_beacon"
        private const val KEY_ACTIVE = "active"
        private const val KEY_RECIPIENTS = "recipients"
    }
}
