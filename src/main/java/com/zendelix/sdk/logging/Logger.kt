package com.zendelix.sdk.logging

import com.zendelix.sdk.OA

/** A log sink of the SDK and the app. */
interface Logger {
    fun d(tag: String, message: String)
    fun e(tag: String, message: String)
    fun e(tag: String, message: String, throwable: Throwable?)

    /** Confidential loggers hold data that is never shared from the app. */
    val isConfidentialLogger: Boolean get() = false

    /** Makes logging depend on [enabled], asked on every message. */
    fun setLogEnabled(enabled: () -> Boolean) {}

    companion object {
        /** Logs through the shared configuration's logger, or Logcat before there is one. */
        fun log(message: String) = log("Logger", message)

        fun log(tag: String, message: String) {
            (OA.sharedConfiguration?.logger ?: LOGCAT).d(tag, message)
        }

        /** Writes to Android's Logcat. */
        @JvmField
        val LOGCAT: Logger = object : Logger {
            override fun d(tag: String, message: String) { android.util.Log.d(tag, message) }
            override fun e(tag: String, message: String) { android.util.Log.e(tag, message) }
            override fun e(tag: String, message: String, throwable: Throwable?) { android.util.Log.e(tag, message, throwable) }
        }
    }
}
