/*
 * Runs one of two callbacks on each broadcast it receives, chosen by NetworkStatus.isOffline. Both
 * callbacks are no-ops until they are set.
 */
package app.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ConnectivityReceiver : BroadcastReceiver() {

    private var onlineAction: () -> Unit = {}
    private var offlineAction: () -> Unit = {}

    fun setOfflineAction(action: () -> Unit) {
        offlineAction = action
    }

    fun setOnlineAction(action: () -> Unit) {
        onlineAction = action
    }

    /* BroadcastReceiver implementation */

    override fun onReceive(context: Context, intent: Intent) {
        // The intent's contents are not read; the status comes from the context instead.
        if (NetworkStatus.isOffline(context)) {
            offlineAction()
        } else {
            onlineAction()
        }
    }

}
