/*
 * STAND-IN: replaces the push token provider (Firebase Cloud Messaging). There is no push service
 * here, so fetchToken answers null (no token).
 */
package com.zendelix.showcase

import android.content.Context

class FirebaseTokenProvider private constructor() {

    /** Calls [callback] with the push token; null because no push service is connected. */
    fun fetchToken(callback: (String?) -> Unit) = callback(null)

    companion object {
        private var instance: FirebaseTokenProvider? = null

        @Synchronized
        fun getInstance(context: Context): FirebaseTokenProvider =
            instance ?: FirebaseTokenProvider().also { instance = it }
    }
}
