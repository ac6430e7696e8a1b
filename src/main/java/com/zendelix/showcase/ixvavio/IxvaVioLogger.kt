package com.zendelix.showcase.ixvavio

import com.zendelix.sdk.OA

/** Logs the track recorder's steps to the SDK's log (tag IxvaVioLogger). */
object IxvaVioLogger {
    private val TAG = IxvaVioLogger::class.java.simpleName

    fun d(message: String) {
        OA.sharedConfiguration?.logger?.d(TAG, message)
    }
}
