/*
 * Handles the signed-in user's own content under <project>/community/sync. The POST and PUT
 * methods only build requests with a token the caller supplies, and the caller sends them. Deletes
 * and id lists read the active session only when the request runs. They fail with
 * NoActiveSessionException if no session exists at that point. The invalidate methods remove cache
 * entries whose keys contain given substrings. This works because BaseApi keys hold the request
 * URL or a tag, so an id that appears in a path also appears in the key.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The user's own content on the backend: <project>/community/sync/<type>[/<id>], authorized by the session token. */
class CommunitySynchronizationApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration) {

    /**
     * Lasts one hour. loadIds passes its own options with maxStale 0 instead of these.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(3600).build()

    /**
     * Builds a POST of the JSON to <project>/community/sync/<type>. It uses the token given here,
     * not the active session's token, and sends nothing by itself.
     */
    fun createPostContentRequest(type: OoiType, json: ObjectNode, token: String): Request =
        Request.Builder().url(contentUri(type).build()).headers(RequestFactory.createHeaders(token))
            .post(json.toString().toRequestBody(JSON)).build()

    /**
     * Builds a PUT of the JSON to .../<type>/<id>, which replaces content id, authorized by the
     * given token.
     */
    fun createPutContentRequest(type: OoiType, id: String, json: ObjectNode, token: String): Request =
        Request.Builder().url(contentUri(type).appendPath(id).build()).headers(RequestFactory.createHeaders(token))
            .put(json.toString().toRequestBody(JSON)).build()

    /** Deletes content [id] with the active session; its cached copies go too. */
    fun deleteContentRequest(type: OoiType, id: String): BaseRequest<Unit> = RequestFactory.createSessionBasedRequest(oa) { session ->
        createUnitRequest(
            Request.Builder().url(contentUri(type).appendPath(id).build()).headers(RequestFactory.createHeaders(session.token)).delete().build()
        ).transform { invalidateCache { key -> key.contains(id) } }
    }

    /** GET <project>/community/sync/<type>/ids: the ids of the signed-in user's content of [type] ([plans]: tours they planned). */
    fun loadContentIds(type: OoiType, plans: Boolean = false): BaseRequest<IdListAnswer> =
        loadIds(contentUri(type).appendPath("ids").apply { if (plans) appendQueryParameter("plans", "true") })

    /** GET <project>/community/starredLists: the ids of the lists the signed-in user starred. */
    fun loadStarredBasketIds(): BaseRequest<IdListAnswer> = loadIds(getBaseUriBuilder().appendPath("community").appendPath("starredLists"))

    /** GET [uri] with the active session, never from the cache. */
    private fun loadIds(uri: UriBuilder): BaseRequest<IdListAnswer> = RequestFactory.createSessionBasedRequest(oa) { session ->
        RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createHttpGet(uri, RequestFactory.createHeaders(session.token)),
                object : TypeReference<Response<IdListAnswer>>() {},
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(0).build(),
            )
        )
    }

    /** Loads [ids] through [loader] with contents that carry the active session's token. */
    fun <T> loadOoisWithToken(ids: List<String>, loader: (OABase.Contents, List<String>) -> BaseRequest<List<T>>): BaseRequest<List<T>> =
        RequestFactory.createSessionBasedRequest(oa) { session -> loader(oa.Contents(session.token), ids) }

    /**
     * Matching is by substring: id "12" also removes keys that contain "123".
     */
    fun invalidateCachedOoi(id: String): BaseRequest<Unit> = BaseRequest.of { invalidateCache { it.contains(id) } }

    /**
     * Narrower than invalidateCachedOoi. A key must also contain the type's raw value, as the sync
     * URLs .../<type>/<id> do.
     */
    fun invalidateCachedOoiWithType(id: String, type: OoiType): BaseRequest<Unit> =
        BaseRequest.of { invalidateCache { it.contains(id) && it.contains(type.mRawValue) } }

    /**
     * Removes only keys that contain "related", the id and the query type's raw value all at once.
     */
    fun invalidateCachedRelatedContentIds(id: String, query: RelatedQuery): BaseRequest<Unit> =
        BaseRequest.of { invalidateCache { it.contains("related") && it.contains(id) && it.contains(query.mType.mRawValue) } }

    /**
     * Yields <base>/<project>/community/sync/<type>. The id, or "ids", is appended by the callers.
     */
    private fun contentUri(type: OoiType) = getBaseUriBuilder().appendPath("community").appendPath("sync").appendPath(type.mRawValue)

    private companion object {
        // The media type of the POST and PUT bodies, which are sent as UTF-8 JSON text.
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
