package offline

import android.content.Context
import app.offline.OfflineModeManager

/**
 * Settings of the offline screen: offline mode itself, and whether maps are saved as a freely
 * chosen rectangle instead of the visible map area.
 */
class OfflineSettings(context: Context) {
    private val offlineModeManager = OfflineModeManager(context)
    private val prefs = context.applicationContext.getSharedPreferences("offline_settings", Context.MODE_PRIVATE)

    fun isOfflineModeActive(): Boolean = offlineModeManager.isOfflineMode()

    fun setOfflineModeActive(active: Boolean) = offlineModeManager.setOfflineMode(active)

    fun isRectangleModeActive(): Boolean = prefs.getBoolean("rectangle_mode", false)

    fun setRectangleModeActive(active: Boolean) = prefs.edit().putBoolean("rectangle_mode", active).apply()
}
