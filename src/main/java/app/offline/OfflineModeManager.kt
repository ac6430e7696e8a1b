package app.offline

import android.content.Context
import android.content.SharedPreferences

/** Whether the user switched the app to offline mode (only saved content is used then). */
class OfflineModeManager(context: Context) {
    private val prefs = preferences(context)

    fun isOfflineMode(): Boolean = prefs.getBoolean(KEY_OFFLINE_MODE, false)

    fun setOfflineMode(offline: Boolean) = prefs.edit().putBoolean(KEY_OFFLINE_MODE, offline).apply()

    companion object {
        private const val PREFS = "offline_mode"
        private const val KEY_OFFLINE_MODE = "offline_mode_active"

        private fun preferences(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** [listener] hears every change of the offline mode. */
        @JvmStatic
        fun register(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferences(context).registerOnSharedPreferenceChangeListener(listener)

        @JvmStatic
        fun unregister(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferences(context).unregisterOnSharedPreferenceChangeListener(listener)
    }
}
