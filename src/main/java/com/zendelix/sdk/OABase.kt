/*
 * Base of the SDK client. It resolves the shared Configuration on first use and hands out a fresh
 * API object on every call, each bound to this client and to that configuration. Content and
 * search objects capture the active community session's token when they are created, so a later
 * login or logout affects only objects created afterwards. The inner classes group related
 * endpoints, and their requests are BaseRequests that send nothing until run.
 */
package com.zendelix.sdk

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.category.CategoryApi
import com.zendelix.sdk.api.community.CmsCommunityAddonApi
import com.zendelix.sdk.api.community.CommunitySocialApi
import com.zendelix.sdk.api.community.CommunitySynchronizationApi
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.api.search.SearchApi
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory
import com.zendelix.sdk.utils.UriBuilder

/**
 * Entry point of the SDK: uses the shared Configuration (built from the settings on
 * first use) and hands out the API modules.
 */
abstract class OABase(context: Context) {

    /**
     * Uses the application context when there is one, so the client holds no shorter-lived
     * context.
     */
    val context: Context = context.applicationContext ?: context

    @get:JvmName("configuration")
    val configuration: Configuration
        get() = OA.sharedConfiguration ?: synchronized(OA) {
            // Double-checked creation: the volatile field is read without a lock, then read again
            // while holding the lock on OA, so racing threads build only one Configuration. The
            // first one built is kept for every later client.
            OA.sharedConfiguration ?: Configuration.fromSettings(this.context).also { OA.sharedConfiguration = it }
        }

    /**
     * The property's JVM getter is renamed to configuration(), which leaves the name
     * getConfiguration free for this function; both return the same value.
     */
    fun getConfiguration(): Configuration = configuration

    /**
     * Each call builds a new Community, and each of its methods builds a new API object.
     */
    fun community(): Community = Community()

    /** Content loads carry the active session's token, if any. */
    fun contents(): Contents = Contents(community().user().activeSession?.token)

    /**
     * Category requests are built without a session token.
     */
    fun categories(): CategoryModule = CategoryApi(this, configuration)

    /** Content search and suggestions; they carry the active session's token, if any. */
    fun search(): SearchApi = SearchApi(this, configuration, community().user().activeSession?.token)

    fun cms(): Cms = Cms()

    fun platformData(): PlatformData = PlatformData()

    fun util(): Util = Util()

    fun vCard(): VCard = VCard()

    inner class Community {
        fun user(): CommunityUserApi = CommunityUserApi(this@OABase, configuration)
        fun synchronization(): CommunitySynchronizationApi = CommunitySynchronizationApi(this@OABase, configuration)
        fun social(): CommunitySocialApi = CommunitySocialApi(this@OABase, configuration)
    }

    inner class Cms {
        fun communityAddon(): CmsCommunityAddonModule = CmsCommunityAddonApi(this@OABase, configuration)
    }

    /** Contents by id: GET <project>/contents/<id,id,...>?display=verbose|snippet. */
    inner class Contents(private val token: String?) : BaseApi(this@OABase, configuration) {

        /**
         * These options are built anew on each access, and contents use the UPDATE policy.
         */
        override val defaultCachingOptions: CachingOptions
            get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(3600).build()

        /**
         * The verbose display returns full objects, while the snippet variants below request
         * display=snippet.
         */
        @JvmOverloads
        fun loadFacilities(ids: List<String>, cachingOptions: CachingOptions? = null): BaseRequest<List<Facility>> =
            load(ids, "verbose", object : TypeReference<Response<Facility>>() {}, cachingOptions)

        @JvmOverloads
        fun loadFacilitySnippets(ids: List<String>, cachingOptions: CachingOptions? = null): BaseRequest<List<FacilitySnippet>> =
            load(ids, "snippet", object : TypeReference<Response<FacilitySnippet>>() {}, cachingOptions)

        /** Snippets of contents of any type, each in the class of its type. */
        @JvmOverloads
        fun loadSnippets(ids: List<String>, cachingOptions: CachingOptions? = null): BaseRequest<List<OoiSnippet>> =
            load(ids, "snippet", object : TypeReference<Response<OoiSnippet>>() {}, cachingOptions)

        @JvmOverloads
        fun loadTasks(ids: List<String>, cachingOptions: CachingOptions? = null): BaseRequest<List<Task>> =
            load(ids, "verbose", object : TypeReference<Response<Task>>() {}, cachingOptions)

        @JvmOverloads
        fun loadTaskSnippets(ids: List<String>, cachingOptions: CachingOptions? = null): BaseRequest<List<TaskSnippet>> =
            load(ids, "snippet", object : TypeReference<Response<TaskSnippet>>() {}, cachingOptions)

        /** The contents [ids] of any type, in full. */
        @JvmOverloads
        fun loadOois(ids: List<String>, cachingOptions: CachingOptions? = null): BaseRequest<List<OoiDetailed>> =
            load(ids, "verbose", object : TypeReference<Response<OoiDetailed>>() {}, cachingOptions)

        /** GET <project>/audioguide/nearby: ids of the contents with audio within [radius] metres of [point], nearest first. */
        fun loadNearbyAudioIds(point: ApiLocation, radius: Int): BaseRequest<List<String>> {
            // lat and lng carry the decimal string of each coordinate, and radius carries an
            // integer.
            val uri = getBaseUriBuilder().appendPath("audioguide").appendPath("nearby")
                .appendQueryParameter("lat", point.latitude.toString()).appendQueryParameter("lng", point.longitude.toString())
                .appendQueryParameter("radius", radius.toString())
            // The parsed answer is read as an IdListResponse for its ids. Because transform runs
            // inside the same request, anything thrown while mapping makes the request fail, which
            // yields null from sync() or async().
            return RequestFactory.createSingleResultRequest(
                createBaseRequest(createHttpGet(uri, token?.let { RequestFactory.createHeaders(it) }), object : TypeReference<Response<IdListAnswer>>() {}, defaultCachingOptions)
            ).transform { (it as IdListResponse).ids }
        }

        /** No ids, no request. The cache tag names display and ids, so invalidation by id finds it. */
        private fun <T> load(ids: List<String>, display: String, parser: TypeReference<Response<T>>, cachingOptions: CachingOptions?): BaseRequest<List<T>> {
            // Empty ids return a ready request for an empty list, without building a URL.
            if (ids.isEmpty()) return RequestFactory.createResultRequest(emptyList())
            // One request covers all ids, joined by commas in the order given.
            val uri = getBaseUriBuilder().appendPath("contents").appendPath(ids.joinToString(","))
                .appendQueryParameter("display", display)
            // For example, ids a and b as snippets give the tag contents:snippet:a,b: followed by
            // the token, or by nothing without a session.
            val options = (cachingOptions ?: defaultCachingOptions).newBuilder()
                .tag("contents:$display:${ids.joinToString(",")}:${token.orEmpty()}").build()
            // The token header is sent only when a session exists.
            return createBaseRequest(createHttpGet(uri, token?.let { RequestFactory.createHeaders(it) }), parser, options)
        }
    }

    inner class PlatformData : BaseApi(this@OABase, configuration) {

        /**
         * Platform data uses UPDATE_BACKGROUND with maxStale 86400.
         */
        override val defaultCachingOptions: CachingOptions
            get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE_BACKGROUND).maxStale(86400).build()

        /** GET <project>/platformData/trackStatsCategories */
        fun loadTrackStatsCategories(): BaseRequest<List<TrackStatsCategory>> = createBaseRequest(
            createHttpGet(getBaseUriBuilder().appendPath("platformData").appendPath("trackStatsCategories")),
            object : TypeReference<Response<TrackStatsCategory>>() {},
            defaultCachingOptions,
        )

        /** GET <project>/platformData/touristicWays */
        fun loadTouristicWays(): BaseRequest<List<PlatformDataObject>> = createBaseRequest(
            createHttpGet(getBaseUriBuilder().appendPath("platformData").appendPath("touristicWays")),
            object : TypeReference<Response<PlatformDataObject>>() {},
            defaultCachingOptions,
        )

        /** URL of the icon font glyph the query names, in its colour and screen density. */
        fun iconFontIconUrl(query: IconFontIconQuery): String =
            getBaseUriBuilder(useDefaultProjectId = false).appendPath("platformData").appendPath("iconFont")
                .appendPath(query.mName).appendQueryParameter("color", query.mColor)
                .appendQueryParameter("density", query.mDensityString).build().toString()
    }

    /**
     * Wraps plain work in a BaseRequest, so async() runs it on the SDK's worker threads and
     * reports back on the main thread.
     */
    inner class Util {
        /** Runs [block] on a worker thread when the request runs. */
        fun block(block: Runnable): BaseRequest<Unit> = BaseRequest.of { block.run() }
    }

    inner class VCard {
        /** URL of the vCard of user [userId]; null without an id. */
        fun getVCardUrl(userId: String?): String? = userId?.let {
            // Built from the base URL and projectId directly; for example, user 42 gives
            // <base>/<project>/community/user/42/vcard.
            UriBuilder(configuration.apiServer.baseUrl).appendPath(configuration.projectId).appendPath("community")
                .appendPath("user").appendPath(it).appendPath("vcard").build().toString()
        }
    }
}
