package com.zendelix.showcase

import android.content.Context

/**
 * Keeps a partner link the app was installed or opened with until it is shown once.
 */
class ExternalLinkHelper private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Hands the pending link to [callback] and forgets it. */
    fun loadLink(callback: (String) -> Unit) {
        val link = prefs.getString(KEY_LINK, null) ?: return
        prefs.edit().remove(KEY_LINK).apply()
        callback(link)
    }

    companion object {
        private const val PREFS = "external_link"
        private const val KEY_LINK = "pending_link"
        private var instance: ExternalLinkHelper? = null

        @Synchronized
        fun getInstance(context: Context): ExternalLinkHelper =
            instance ?: ExternalLinkHelper(context).also { instance = it }

        @JvmStatic
        fun hasPendingLink(context: Context): Boolean =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LINK, null) != null
    }
}
