/*
 * Declares the calls of the community CMS add-on: creating, updating and deleting facilities,
 * tasks and typed contents from JSON bodies, choosing the organisation of the session, and reading
 * responsible facilities and users. Each call returns a request object rather than a result. Lists
 * come either as pageable requests or as an id list whose ids can then be passed to the matching
 * bulk load.
 */
package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User

/** The CMS add-on of the community: facilities and tasks of the signed-in user and its organisation. */
interface CmsCommunityAddonModule {
    fun createFacility(json: ObjectNode): BaseRequest<Facility>
    fun updateFacility(id: String, json: ObjectNode): BaseRequest<Facility>
    fun deleteFacility(id: String): BaseRequest<Unit>
    fun createTask(json: ObjectNode): BaseRequest<Task>
    fun updateTask(id: String, json: ObjectNode): BaseRequest<Task>
    fun deleteTask(id: String): BaseRequest<Unit>
    /**
     * Answers the Session that results from switching to the given organisation.
     */
    fun setLogonOrganization(logonOrganizationId: String): BaseRequest<Session>
    fun fetchResponsibleFacilities(): PageableRequest<Facility>
    fun fetchResponsibles(): BaseRequest<List<User>>
    fun fetchResponsibleFacilityIds(): BaseRequest<IdListResponse>
    fun fetchResponsibleFacilitySnippets(): PageableRequest<FacilitySnippet>
    fun loadFacilityIds(): BaseRequest<IdListAnswer>
    /**
     * Takes ids such as those listed by loadFacilityIds; loadTasks and loadContents pair with
     * their id calls the same way.
     */
    fun loadFacilities(ids: List<String>): BaseRequest<List<Facility>>
    fun loadTaskIds(): BaseRequest<IdListAnswer>
    fun loadTasks(ids: List<String>): BaseRequest<List<Task>>

    /** The signed-in user's own contents of [type]; [plans]: the tours they planned, else the others. */
    fun loadContentIds(type: OoiType, plans: Boolean = false): BaseRequest<IdListAnswer>
    fun loadContents(ids: List<String>): BaseRequest<List<OoiDetailed>>
    /**
     * Create, update and delete take the OoiType alongside the id or body, while loadContents
     * takes ids alone.
     */
    fun createContent(type: OoiType, json: ObjectNode): BaseRequest<OoiDetailed>
    fun updateContent(type: OoiType, id: String, json: ObjectNode): BaseRequest<OoiDetailed>
    fun deleteContent(type: OoiType, id: String): BaseRequest<Unit>
}
