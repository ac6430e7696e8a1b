package app.media

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The device's connection state. */
object NetworkStatus {
    /** True when no network with internet access is active. */
    @JvmStatic
    fun isOffline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
