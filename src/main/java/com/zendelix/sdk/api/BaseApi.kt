package com.zendelix.sdk.api

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** Base of the API modules: URLs below the configured base URL, HTTP execution, parsing and caching. */
abstract class BaseApi(protected val oa: OABase, protected val configuration: Configuration) {

    abstract val defaultCachingOptions: CachingOptions

    /** The configured base URL, followed by the project id unless [useDefaultProjectId] is false. */
    protected fun getBaseUriBuilder(useDefaultProjectId: Boolean = true): UriBuilder {
        val builder = UriBuilder(configuration.apiServer.baseUrl)
        return if (useDefaultProjectId) builder.appendPath(configuration.projectId) else builder
    }

    protected fun createHttpGet(uri: UriBuilder, headers: Headers? = null): Request =
        Request.Builder().url(uri.build()).apply { headers?.let { headers(it) } }.get().build()

    /** Sends [request] and parses the answers of its Response, through the cache for GET requests. */
    protected fun <T> createBaseRequest(
        request: Request,
        responseParser: TypeReference<Response<T>>,
        cachingOptions: CachingOptions,
    ): BaseRequest<List<T>> = BaseRequest.of {
        val load = { ObjectMappers.getSharedMapper().readValue(execute(request), responseParser).answers }
        if (request.method != "GET") return@of load()
        // Keys name the server too, so answers of one backend never serve another.
        val key = "${configuration.apiServer.baseUrl} " +
            (cachingOptions.tag ?: "${request.url} ${request.header(RequestFactory.HEADER_AUTHORIZATION)}")
        val cached = CACHE[key]?.takeIf { System.currentTimeMillis() - it.first <= cachingOptions.maxStale * 1000L }
        @Suppress("UNCHECKED_CAST")
        if (cached != null && cachingOptions.policy == CachingOptions.Policy.UPDATE_BACKGROUND) {
            BaseRequest.of { CACHE[key] = System.currentTimeMillis() to load() }.async(null)
            return@of cached.second as List<T>
        }
        try {
            load().also { CACHE[key] = System.currentTimeMillis() to it }
        } catch (e: IOException) {
            @Suppress("UNCHECKED_CAST")
            if (cached != null && e !is HttpException) cached.second as List<T> else throw e
        }
    }

    /** Sends [request] and succeeds with Unit on a 2xx answer. */
    protected fun createUnitRequest(request: Request): BaseRequest<Unit> = BaseRequest.of { execute(request); Unit }

    /** A non-2xx answer of the backend. */
    class HttpException(val code: Int, message: String) : IOException("HTTP $code: $message")

    companion object {
        private val CLIENT = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
        private val CACHE = ConcurrentHashMap<String, Pair<Long, Any?>>()

        /** Returns the body of a 2xx answer, else throws HttpException. */
        @JvmStatic
        fun execute(request: Request): String = CLIENT.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw HttpException(response.code, body)
            body
        }

        /** Drops every cached answer whose key matches [predicate]. */
        @JvmStatic
        fun invalidateCache(predicate: (String) -> Boolean) {
            CACHE.keys.removeAll { predicate(it) }
        }
    }
}
