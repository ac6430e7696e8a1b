/*
 * Reads the active network's capabilities from ConnectivityManager to tell whether that network
 * has internet access and whether it runs over Wi-Fi.
 */
package com.zendelix.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Asks Android whether the active network reaches the internet. */
object ConnectivityHelper {

    /**
     * Returns null when the service, the active network or its capabilities are missing, and both
     * checks turn that null into false through == true.
     */
    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    @JvmStatic
    fun isWifiAvailable(context: Context): Boolean =
        isNetworkAvailable(context) && capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}
