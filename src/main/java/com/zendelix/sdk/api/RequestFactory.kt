package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.transform
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf

/** Builds requests out of other requests. */
object RequestFactory {

    const val HEADER_AUTHORIZATION = "Authorization"
    private const val DEFAULT_PAGE_SIZE = 50

    /** A request that yields [value] without any HTTP call. */
    @JvmStatic
    fun <T> createResultRequest(value: T): BaseRequest<T> = BaseRequest.of { value }

    /** The first element of the list [request] yields; an empty list fails with NoSuchElementException. */
    @JvmStatic
    fun <T> createSingleResultRequest(request: BaseRequest<List<T>>): BaseRequest<T> = request.transform { it.first() }

    /** Builds the inner request from the active session when run; fails with NoActiveSessionException without one. */
    @JvmStatic
    fun <T> createSessionBasedRequest(oa: OABase, block: (Session) -> BaseRequest<T>): BaseRequest<T> =
        BaseRequest.of {
            val session = oa.community().user().activeSession ?: throw NoActiveSessionException()
            block(session).syncResult().getOrThrow()
        }

    /** Like createSessionBasedRequest, but hands null to [block] when nobody is signed in. */
    @JvmStatic
    fun <T> createOptionalSessionBasedRequest(oa: OABase, block: (Session?) -> BaseRequest<T>): BaseRequest<T> =
        BaseRequest.of { block(oa.community().user().activeSession).syncResult().getOrThrow() }

    /** Pages through the ids [idsRequest] yields (fetched once), loading each page with [loader]. */
    @JvmStatic
    fun <T> createChainedPagerRequest(
        idsRequest: BaseRequest<List<String>>,
        loader: (List<String>) -> BaseRequest<List<T>>,
    ): PageableRequest<T> {
        val ids by lazy { idsRequest.syncResult().getOrThrow() }
        return PageableRequest(DEFAULT_PAGE_SIZE, { offset, count ->
            BaseRequest.of { ids.drop(offset).take(count) }
        }, loader)
    }

    /** Pages of [count] ids from [idLoader] (offset, count), each resolved with [loader]. */
    @JvmStatic
    fun <T> createChainedPagerRequest(
        count: Int,
        loader: (List<String>) -> BaseRequest<List<T>>,
        idLoader: (Int, Int) -> BaseRequest<List<String>>?,
    ): PageableRequest<T> = PageableRequest(count, idLoader, loader)

    /** The headers that authorize a request with a session token. */
    @JvmStatic
    fun createHeaders(token: String): Headers = headersOf(HEADER_AUTHORIZATION, "Bearer $token")
}
