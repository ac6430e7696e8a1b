/*
 * Handles the CMS community addon operations: create, update and delete of facilities, tasks and
 * generic contents, setting the logon organization, and fetching responsibles and the session
 * user's responsible facilities. Most writes run inside a session-based request. The session's
 * token feeds a request builder from the community synchronization API, and the parsed list is
 * reduced to one item. Responsible facility listings chain an id request into paged content loads.
 * The synchronization and user APIs and the default caching options are all fetched anew through
 * oa.community() on each access.
 */
package com.zendelix.sdk.api.community

import android.net.Uri
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoActiveSessionException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.transform
import okhttp3.Request

/** @suppress */
internal class CmsCommunityAddonApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CmsCommunityAddonModule {

    /**
     * Looked up on every access.
     */
    private val communitySynchronizationApi: CommunitySynchronizationApi
        get() = oa.community().synchronization()

    /**
     * Like the synchronization API above, this is looked up through oa.community() on every access
     * and never stored.
     */
    private val communityUserApi: CommunityUserApi
        get() = oa.community().user()

    /**
     * The POST is built inside the session lambda, so it uses the token of the session that
     * RequestFactory hands in. The result list is reduced to a single Facility.
     */
    override fun createFacility(json: ObjectNode): BaseRequest<Facility> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = communitySynchronizationApi.createPostContentRequest(OoiType.FACILITY, json, session.token),
                    responseParser = object : TypeReference<Response<Facility>>() {},
                    cachingOptions = defaultCachingOptions
                )
            )
        }
    }

    /**
     * This is the same flow as createFacility, but it sends a PUT for the given id.
     */
    override fun updateFacility(id: String, json: ObjectNode): BaseRequest<Facility> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = communitySynchronizationApi.createPutContentRequest(OoiType.FACILITY, id, json, session.token),
                    responseParser = object : TypeReference<Response<Facility>>() {},
                    cachingOptions = defaultCachingOptions
                )
            )
        }
    }

    /**
     * The synchronization API builds the whole delete request, including any token handling, so no
     * session lambda is used here.
     */
    override fun deleteFacility(id: String): BaseRequest<Unit> {
        return communitySynchronizationApi.deleteContentRequest(OoiType.FACILITY, id)
    }

    override fun createTask(json: ObjectNode): BaseRequest<Task> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = communitySynchronizationApi.createPostContentRequest(OoiType.TASK, json, session.token),
                    responseParser = object : TypeReference<Response<Task>>() {},
                    cachingOptions = defaultCachingOptions
                )
            )
        }
    }

    override fun updateTask(id: String, json: ObjectNode): BaseRequest<Task> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = communitySynchronizationApi.createPutContentRequest(OoiType.TASK, id, json, session.token),
                    responseParser = object : TypeReference<Response<Task>>() {},
                    cachingOptions = defaultCachingOptions
                )
            )
        }
    }

    override fun deleteTask(id: String): BaseRequest<Unit> {
        return communitySynchronizationApi.deleteContentRequest(OoiType.TASK, id)
    }

    /**
     * This uses the optional-session form so that a missing session is reported as
     * NoActiveSessionException from inside the lambda.
     */
    override fun setLogonOrganization(logonOrganizationId: String): BaseRequest<Session> {
        return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
            if (session == null) {
                throw NoActiveSessionException()
            }

            val request = RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSetLogonOrganizationRequest(logonOrganizationId, session.token),
                    object : TypeReference<Response<Session>>() {},
                    defaultCachingOptions
                )
            )

            // The request is not returned directly. It and the current session's username go to
            // handleSessionUpdate, and whatever that returns becomes the result.
            communityUserApi.handleSessionUpdate(session.username, request)
        }
    }

    /**
     * First the responsible facility ids are fetched and reduced to their id list. The chained
     * pager then loads Facility objects for those ids through oa.contents().loadFacilities.
     */
    override fun fetchResponsibleFacilities(): PageableRequest<Facility> {
        return RequestFactory.createChainedPagerRequest(
            fetchResponsibleFacilityIds().transform { it.ids }
        ) {
            oa.contents().loadFacilities(it)
        }
    }

    /**
     * Instead of the defaults, this uses policy UPDATE with maxStale 1800. It returns the full
     * list of users rather than a single item.
     */
    override fun fetchResponsibles(): BaseRequest<List<User>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            createBaseRequest(
                createFetchResponsiblesRequest(session.token),
                object : TypeReference<Response<User>>() {},
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(1800)
                    .build()
            )
        }
    }

    /**
     * The answer is parsed as IdListAnswer, reduced to one item, and then cast to IdListResponse
     * so that callers see only the ids view.
     */
    override fun fetchResponsibleFacilityIds(): BaseRequest<IdListResponse> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createFetchResponsibleFacilitiesRequest(session.token),
                    object : TypeReference<Response<IdListAnswer>>() {},
                    defaultCachingOptions
                )
            ).transform { it as IdListResponse }
        }
    }

    /**
     * This is the same id chaining as fetchResponsibleFacilities, but it loads snippets through
     * oa.contents().loadFacilitySnippets.
     */
    override fun fetchResponsibleFacilitySnippets(): PageableRequest<FacilitySnippet> {
        return RequestFactory.createChainedPagerRequest(
            fetchResponsibleFacilityIds().transform { it.ids }
        ) {
            oa.contents().loadFacilitySnippets(it)
        }
    }

    override fun loadFacilityIds(): BaseRequest<IdListAnswer> {
        return communitySynchronizationApi.loadContentIds(OoiType.FACILITY)
    }

    override fun loadFacilities(ids: List<String>): BaseRequest<List<Facility>> {
        // The lambda chooses the loader. It receives the contents module and the id list that
        // loadOoisWithToken passes to it.
        return communitySynchronizationApi.loadOoisWithToken(ids) { contents, list -> contents.loadFacilities(list) }
    }

    override fun loadTaskIds(): BaseRequest<IdListAnswer> {
        return communitySynchronizationApi.loadContentIds(OoiType.TASK)
    }

    override fun loadTasks(ids: List<String>): BaseRequest<List<Task>> {
        return communitySynchronizationApi.loadOoisWithToken(ids) { contents, list -> contents.loadTasks(list) }
    }

    override fun loadContentIds(type: OoiType, plans: Boolean): BaseRequest<IdListAnswer> {
        return communitySynchronizationApi.loadContentIds(type, plans)
    }

    override fun loadContents(ids: List<String>): BaseRequest<List<OoiDetailed>> {
        return communitySynchronizationApi.loadOoisWithToken(ids) { contents, list -> contents.loadOois(list) }
    }

    /** An image with a device file ("image_uri") goes up with the file's bytes (base64 in "data"). */
    override fun createContent(type: OoiType, json: ObjectNode): BaseRequest<OoiDetailed> = sendContent { token ->
        json.remove("image_uri")?.let { uri ->
            json.put("data", oa.context.contentResolver.openInputStream(Uri.parse(uri.asText()))!!.use { it.readBytes() })
        }
        // The image step runs when sendContent's session lambda calls this builder. It changes the
        // caller's json in place. If the resolver returns no stream, the !! throws a
        // NullPointerException.
        communitySynchronizationApi.createPostContentRequest(type, json, token)
    }

    /**
     * Unlike createContent, this sends the json unchanged, so an "image_uri" field is not turned
     * into "data".
     */
    override fun updateContent(type: OoiType, id: String, json: ObjectNode): BaseRequest<OoiDetailed> =
        sendContent { token -> communitySynchronizationApi.createPutContentRequest(type, id, json, token) }

    override fun deleteContent(type: OoiType, id: String): BaseRequest<Unit> {
        return communitySynchronizationApi.deleteContentRequest(type, id)
    }

    /** Sends the request [request] builds with the session token; the answer is read in the class of its type. */
    private fun sendContent(request: (String) -> Request): BaseRequest<OoiDetailed> = RequestFactory.createSessionBasedRequest(oa) { session ->
        RequestFactory.createSingleResultRequest(
            createBaseRequest(request(session.token), object : TypeReference<Response<OoiDetailed>>() {}, defaultCachingOptions)
        )
    }

    /**
     * This reads the synchronization API's defaults on every access, so both classes share one
     * caching setup.
     */
    override val defaultCachingOptions: CachingOptions
        get() = communitySynchronizationApi.defaultCachingOptions

    // Urls

    private fun createFetchResponsiblesRequest(
        token: String
    ): Request {
        // The default project id is left out, and the fixed path cms/alpcms/facility/responsibles
        // is used instead.
        val uri = getBaseUriBuilder(useDefaultProjectId = false)
            .appendPath("cms")
            .appendPath("alpcms")
            .appendPath("facility")
            .appendPath("responsibles")

        // The headers carry the session token.
        val headers = RequestFactory.createHeaders(token)
        return createHttpGet(uri, headers)
    }

    private fun createFetchResponsibleFacilitiesRequest(
        token: String
    ): Request {
        // Here the default project id is kept, giving the path facility/responsible under the
        // project base.
        val uri = getBaseUriBuilder(useDefaultProjectId = true)
            .appendPath("facility")
            .appendPath("responsible")

        val headers = RequestFactory.createHeaders(token)
        return createHttpGet(uri, headers)
    }

    private fun createSetLogonOrganizationRequest(
        logonOrganizationId: String,
        token: String
    ): Request {
        // The project id is left out of the base and appended after "cms", giving
        // cms/<projectId>/setLogonOrg?logonOrgId=<id>, which is sent as a GET.
        val uri = getBaseUriBuilder(useDefaultProjectId = false)
            .appendPath("cms")
            .appendPath(configuration.projectId)
            .appendPath("setLogonOrg")
            .appendQueryParameter("logonOrgId", logonOrganizationId)

        val headers = RequestFactory.createHeaders(token)
        return createHttpGet(uri, headers)
    }
}
