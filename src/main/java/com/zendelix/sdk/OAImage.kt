/*
 * Builds the URL of a backend image from its id, a size name and an alpha flag. The Builder starts
 * at size "medium" with alpha off, and build() freezes those values into an immutable OAImage.
 * url() reads the server and project from the configuration only when it is called.
 */
package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.utils.UriBuilder

/** An image of the backend by id, in one of its sizes: <project>/img/<id>/<size>[?alpha=true]. */
class OAImage private constructor(val id: String?, val size: String, val alpha: Boolean) {

    fun url(context: Context): String {
        // A new OA is built on every call, so the URL uses whatever base URL and project id that
        // configuration holds at that moment.
        val configuration = OA(context).configuration
        return UriBuilder(configuration.apiServer.baseUrl).appendPath(configuration.projectId).appendPath("img")
            .appendPath(id.orEmpty()).appendPath(size).apply { if (alpha) appendQueryParameter("alpha", "true") }
            .build().toString()
    }

    class Builder internal constructor(private val id: String?) {
        /**
         * Each size setter overwrites this value, so the last one called wins.
         */
        private var size = "medium"
        private var alpha = false
        fun icon() = apply { size = "icon" }
        fun smallSquare() = apply { size = "small-square" }
        fun mediumSquare() = apply { size = "medium-square" }
        /** Keep transparency (PNG) instead of a flat background. */
        fun alpha(alpha: Boolean) = apply { this.alpha = alpha }
        fun build() = OAImage(id, size, alpha)
    }

    companion object {
        @JvmStatic
        fun builder(id: String?) = Builder(id)

        @JvmStatic
        fun builder(image: IdObject?) = Builder(image?.id)
    }
}
