package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Other community members and what they do: people search, profiles, the feed, team activities. */
class CommunitySocialApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration) {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(0).build()

    private val token get() = oa.community().user().activeSession?.token

    /** GET <project>/community/users?q=..: users whose name holds [query]. */
    fun searchUsers(query: String): BaseRequest<List<UserSuggestion>> =
        get(community("users").appendQueryParameter("q", query), object : TypeReference<Response<UserSuggestion>>() {}, token)

    /** GET <project>/community/user/<id>: the public profile of user [id]. */
    fun loadUser(id: String): BaseRequest<User> =
        RequestFactory.createSingleResultRequest(get(community("user").appendPath(id), object : TypeReference<Response<User>>() {}, token))

    /** GET <project>/community/feed?type=..: the feed the query names, newest first. */
    fun loadFeed(query: SocialFeedQuery): BaseRequest<List<FeedItem>> {
        val uri = community("feed")
        query.parameters.forEach { (name, value) -> uri.appendQueryParameter(name, value) }
        return get(uri, object : TypeReference<Response<FeedItem>>() {}, token)
    }

    /** GET <project>/community/tours?userId=..: snippets of the published tours of the user the query names. */
    fun loadTours(query: ToursContentQuery): BaseRequest<List<OoiSnippet>> =
        get(query.parameters.entries.fold(community("tours")) { uri, (name, value) -> uri.appendQueryParameter(name, value) },
            object : TypeReference<Response<OoiSnippet>>() {}, token)

    /** GET <project>/community/teamActivities: those the signed-in user created, joined or is invited to. */
    fun loadTeamActivities(): BaseRequest<List<TeamActivity>> = RequestFactory.createSessionBasedRequest(oa) { session ->
        get(community("teamActivities"), object : TypeReference<Response<TeamActivity>>() {}, session.token)
    }

    /** GET <project>/community/teamActivities/recommended: open ones the signed-in user has no part in yet. */
    fun loadRecommendedTeamActivities(): BaseRequest<List<TeamActivity>> = RequestFactory.createSessionBasedRequest(oa) { session ->
        get(community("teamActivities").appendPath("recommended"), object : TypeReference<Response<TeamActivity>>() {}, session.token)
    }

    /** GET <project>/community/blocking: the ids of the users the signed-in user blocks. */
    fun loadBlockedUserIds(): BaseRequest<IdListAnswer> = RequestFactory.createSessionBasedRequest(oa) { session ->
        RequestFactory.createSingleResultRequest(get(community("blocking"), object : TypeReference<Response<IdListAnswer>>() {}, session.token))
    }

    /** PUT (block) or DELETE (unblock) <project>/community/blocking/<id> for the signed-in user. */
    fun setUserBlocked(id: String, blocked: Boolean): BaseRequest<Unit> = RequestFactory.createSessionBasedRequest(oa) { session ->
        val request = Request.Builder().url(community("blocking").appendPath(id).build()).headers(RequestFactory.createHeaders(session.token))
        createUnitRequest((if (blocked) request.put(ByteArray(0).toRequestBody()) else request.delete()).build())
    }

    private fun community(path: String) = getBaseUriBuilder().appendPath("community").appendPath(path)

    private fun <T> get(uri: UriBuilder, parser: TypeReference<Response<T>>, token: String?): BaseRequest<List<T>> =
        createBaseRequest(createHttpGet(uri, token?.let { RequestFactory.createHeaders(it) }), parser, defaultCachingOptions)
}
