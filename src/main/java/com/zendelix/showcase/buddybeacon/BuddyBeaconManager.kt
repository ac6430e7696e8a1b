/*
 * Both functions reach the preferences of the shared BuddyBeaconSettings instance, so a listener
 * hears each change to the active flag or the recipient set.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.content.SharedPreferences

/** Tells listeners when the buddy beacon starts, stops or changes its recipients. */
object BuddyBeaconManager {
    /**
     * SharedPreferences keeps registered listeners only weakly, so the caller must hold its own
     * reference.
     */
    @JvmStatic
    fun register(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        BuddyBeaconSettings.Holder.getInstance(context).prefs.registerOnSharedPreferenceChangeListener(listener)

    @JvmStatic
    fun unregister(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        BuddyBeaconSettings.Holder.getInstance(context).prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
