/*
 * STAND-IN: replaces the push token provider of the debug settings (Firebase Cloud Messaging).
 * There is no push service here: it reports itself unavailable and fetchToken answers null.
 */
package core

import android.content.Context

class PushTokenProvider private constructor() {

    fun interface TokenCallback {
        fun onToken(token: String?)
    }

    /** Calls [callback] with the push token; null because no push service is connected. */
    fun fetchToken(callback: TokenCallback) = callback.onToken(null)

    companion object {
        private var instance: PushTokenProvider? = null

        @JvmStatic
        fun isAvailable(context: Context): Boolean = false

        @Synchronized
        fun getInstance(context: Context): PushTokenProvider = instance ?: PushTokenProvider().also { instance = it }
    }
}
