package com.zendelix.sdk.utils

import okhttp3.HttpUrl

/** Builds a request URL below a base URL, segment by segment. */
class UriBuilder(base: HttpUrl) {
    private val builder = base.newBuilder()

    fun appendPath(segment: String) = apply { builder.addPathSegment(segment) }

    fun appendQueryParameter(name: String, value: String?) = apply { builder.addQueryParameter(name, value) }

    fun build(): HttpUrl = builder.build()

    companion object {
        /** Joins the tokens of [items], in order, with [separator]: ("," , [a, b]) gives "a,b". */
        @JvmStatic
        fun <T> joinTokens(separator: String, items: Iterable<T>, token: (T) -> String): String =
            items.joinToString(separator) { token(it) }
    }
}
