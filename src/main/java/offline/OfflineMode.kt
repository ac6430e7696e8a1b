package offline

import android.content.Context
import app.offline.OfflineModeManager

/** Whether the app runs in offline mode (content from the device only). */
class OfflineMode(private val context: Context) {
    val isEnabled: Boolean
        get() = OfflineModeManager(context).isOfflineMode()
}
