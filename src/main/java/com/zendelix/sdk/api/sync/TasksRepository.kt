/*
 * Synchronises tasks between the local store and the server through the community addon API, and
 * creates and updates tasks locally through the sync engine. Server uploads parse the stored JSON
 * into a Task and check that it is syncable and owned by the user. They then swap local ids of
 * related content and the related track for backend ids, and build the payload with the image
 * helper's lists. After a successful create, update or delete, the caches of every related content
 * item are invalidated and a sync is requested for the types those items belong to. Local writes
 * stamp timestamps, go through syncEngine and send a broadcast.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.R
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

/**
 * Repository bound to Repository.Type.TASKS; the type's identifier prefixes every error log line
 * below.
 */
class TasksRepository(oa: OAX, syncLogger: Logger) :
    Repository<Task>(oa, Repository.Type.TASKS, syncLogger) {

    override val objectClass: Class<Task> = Task::class.java

    /**
     * Blocks on syncResult() for the id list, then lets RepositoryHelper turn it into the SyncData
     * the engine expects.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val result = oa.cms().communityAddon().loadTaskIds().syncResult()
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, result)
    }

    /**
     * Loads full tasks for the given backend ids in one blocking call.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val result = oa.cms().communityAddon().loadTasks(ids).syncResult()

        return RepositoryHelper.handleFetchObjectsOoiListResult(this, result)
    }

    /**
     * Returns ContinueWithObjectError(false) without calling the server when the JSON does not
     * parse, the task is not syncable, or a related content item or track has no backend id yet.
     */
    override fun createObjectOnServer(
        json: ObjectNode,
        timestamp: String,
    ): SyncData<ResultObject> {
        var task = dbJson.fromJson(json, Task::class.java)

        if (task == null || !SyncUtils.isSyncable(task)) {
            syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): task is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // A non-null result short-circuits the upload and is returned unchanged.
        val notOwnedOutcome = RepositoryHelper.checkObjectBelongsToUser(this, task)
        if (notOwnedOutcome != null) {
            return notOwnedOutcome
        }

        var forContentList: List<RelatedOoi> = task.forContentList

        // Mapping runs only when at least one related item still has a local id. Null ids are
        // dropped by mapNotNull, so with three related items and one null id only two ids are
        // mapped, the size check fails and the upload is skipped.
        if (forContentList.any { SyncUtils.isLocalId(it.id) }) {
            // All related oois must already be synced, otherwise the task upload is skipped.
            val backendIds = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(forContentList.mapNotNull { it.id })

            if (backendIds == null ||
                backendIds.size != forContentList.size
            ) {
                syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): one of the related oois is not synced yet - skipping task upload")
                return SyncData(null, ContinueWithObjectError(false))
            }

            // Pairs backend ids with related items by position, so the mapped list must keep the
            // input order.
            forContentList = forContentList.mapIndexed { index, relatedOoi ->
                relatedOoi.newBuilder()
                    .clearLocalId()
                    .id(backendIds[index])
                    .build()
            }
        }

        // Stays null when the task has no related track; a track that already has a backend id is
        // passed through as is.
        var relatedTrack: TrackSnippet? = null

        if (task.relatedTrack != null) {
            if (SyncUtils.isLocalId(task.relatedTrack.id)) {
                val trackBackendIds = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(listOf(task.relatedTrack.id))

                // isNullOrEmpty covers both a failed mapping (null) and an empty result.
                if (trackBackendIds.isNullOrEmpty()) {
                    syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): the related track is not synced yet - skipping task upload")
                    return SyncData(null, ContinueWithObjectError(false))
                }

                relatedTrack = task.relatedTrack.newBuilder().clearLocalId().id(trackBackendIds.first()).build()
            } else {
                relatedTrack = task.relatedTrack
            }
        }

        // The helper supplies the image and primary image values put into the payload and is later
        // handed to handleCreateObjectResult.
        val imageHelper = ImageUploadHelper.createBlocking(oa.context, task)
        // The payload carries neither id nor local id; the local id travels instead as an IdObject
        // in meta.externalInfo.
        task = task.newBuilder()
            .id(null)
            .clearLocalId()
            .images(imageHelper.uploadImages)
            .primaryImage(imageHelper.uploadPrimaryImage)
            .forContentList(forContentList)
            .meta(task.meta.safeBuilder().externalInfo(IdObject.builder().id(task.localId).build()).build())
            .build()

        // Applied in a second build because the track is only known after the mapping above.
        if (relatedTrack != null) {
            task = task.newBuilder().relatedTrack(relatedTrack).build()
        }

        val result = oa.cms().communityAddon().createTask(SyncUtils.asUploadJson(task)).syncResult()
        val outcome = RepositoryHelper.handleCreateObjectResult(this, imageHelper, result)

        // Invalidation uses the task returned by the server and runs only when the call produced a
        // value; the outcome from RepositoryHelper is returned either way.
        if (result.getOrNull() != null) {
            invalidateCachedObjects(result.getOrThrow())
        }

        return outcome
    }

    /**
     * Unlike create, the related-content mapping runs unconditionally, and the backend id comes
     * from the id parameter rather than from the task.
     */
    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String,
    ): SyncData<ResultObject> {
        val task = dbJson.fromJson(json, Task::class.java)

        if (task == null || !SyncUtils.isSyncable(task)) {
            syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): task is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        val forContentList = task.forContentList
        val backendIds = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(forContentList.mapNotNull { it.id })

        // All related oois must already be synced, otherwise the task upload is skipped.
        if (backendIds == null || backendIds.size != forContentList.size) {
            syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): related ooi is not synced yet - skipping task upload")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Position-based pairing again: backendIds[index] replaces the id of the related item at
        // the same index.
        val relatedContentList = forContentList.mapIndexed { index, relatedOoi ->
            relatedOoi.newBuilder()
                .clearLocalId()
                .id(backendIds[index])
                .build()
        }

        var relatedTrack: TrackSnippet? = null

        if (task.relatedTrack != null) {
            if (SyncUtils.isLocalId(task.relatedTrack.id)) {
                val trackBackendIds = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(listOf(task.relatedTrack.id))

                if (trackBackendIds.isNullOrEmpty()) {
                    syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): the related track is not synced yet - skipping task upload")
                    return SyncData(null, ContinueWithObjectError(false))
                }

                relatedTrack = task.relatedTrack.newBuilder().clearLocalId().id(trackBackendIds.first()).build()
            } else {
                relatedTrack = task.relatedTrack
            }
        }

        // The task keeps its id in the update payload; only the local id and the external info are
        // removed.
        val imageHelper = ImageUploadHelper.createBlocking(oa.context, task)
        var updatedTask = task.newBuilder()
            .clearLocalId()
            .images(imageHelper.uploadImages)
            .primaryImage(imageHelper.uploadPrimaryImage)
            .forContentList(relatedContentList)
            // Don't send the local external info
            .meta(task.meta.safeBuilder().externalInfo(null).build())
            .build()

        if (relatedTrack != null) {
            updatedTask = updatedTask.newBuilder().relatedTrack(relatedTrack).build()
        }

        // Sends to the server id given by the caller, not to any id read from the JSON.
        val result = oa.cms().communityAddon().updateTask(id, SyncUtils.asUploadJson(updatedTask)).syncResult()
        val outcome = RepositoryHelper.handleUpdateObjectResult(this, id, imageHelper, result)

        if (result.getOrNull() != null) {
            invalidateCachedObjects(result.getOrThrow())
        }

        return outcome
    }

    /**
     * The server result is only used for the outcome; invalidation reads the locally stored JSON
     * and is skipped when it is null, fails to parse, or the delete failed.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val result = oa.cms().communityAddon().deleteTask(id).syncResult()
        val outcome = RepositoryHelper.handleDeleteObjectResult(this, id, result)

        if (result.isSuccess && json != null) {
            dbJson.fromJson(json, Task::class.java)?.let {
                invalidateCachedObjects(it)
            }
        }

        return outcome
    }

    /**
     * Returns null for every tag, key and object list.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>,
    ): SyncError? {
        return null
    }

    /**
     * Pages through ids with loadIds, using query.mCount as the page size and
     * newBlockQuery(offset, count) per block, then loads snippets for each block of ids.
     */
    @JvmOverloads
    fun loadTaskSnippets(query: TasksRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<TaskSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids -> oa.contents().loadTaskSnippets(ids, cachingOptions) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) },
        )
    }

    /**
     * Same paging as loadTaskSnippets, but each block of ids is resolved to full tasks.
     */
    @JvmOverloads
    fun loadTasks(query: TasksRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<Task> {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids -> oa.contents().loadTasks(ids, cachingOptions) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) },
        )
    }

    /**
     * Assignees, related content and labels are merged as sets, images as arrays of id objects.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "assignees" to MergeStrategy.SET_MERGE,
            "forContentList" to MergeStrategy.SET_MERGE,
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
        )
    }

    /**
     * Both the sync_enabled resource flag and the base class condition must hold.
     */
    override fun syncShouldStart(syncTrigger: SyncTrigger): Boolean {
        return oa.context.resources.getBoolean(R.bool.sync_enabled) && super.syncShouldStart(syncTrigger)
    }

    /**
     * Collects the backend id of each related content item, clears three caches per item, then
     * requests a sync of the repository types that own the matching local ids. Example: two
     * related items whose local ids both resolve to one type lead to a single requestSync call
     * with that one type.
     */
    private fun invalidateCachedObjects(task: Task) {
        val affectedObjectIds = mutableListOf<String>()

        // Each invalidation call is run blocking with sync() before the next item.
        task.forContentList.forEach { ooi ->
            affectedObjectIds.add(ooi.id)

            oa.communityX().synchronization().invalidateCachedOoi(ooi.id).sync()
            oa.communityX().synchronization().invalidateCachedOoiWithType(ooi.id, ooi.type).sync()
            oa.communityX().synchronization().invalidateCachedRelatedContentIds(
                ooi.id,
                RelatedQuery.builder()
                    .id(ooi.id)
                    .type(RelatedQuery.Type.TASKS)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                    .build(),
            ).sync()
        }

        // When the id mapping returns null or no local id yields a type, no sync is requested.
        RepositoryManager.instance(oa.context)
            .mapBackendIdsToLocalIds(affectedObjectIds)
            ?.values
            ?.flatten()
            ?.mapNotNull { localId -> Type.fromId(localId) }
            ?.toSet()
            ?.also { types ->
                if (types.isNotEmpty()) {
                    RepositoryManager.instance(oa.context).requestSync(*types.toTypedArray())
                }
            }
    }

    companion object {

        /**
         * Bundle keys read by newItem.
         */
        const val ARG_TITLE = "title"
        const val ARG_IS_OPEN = "is_open"
        const val ARG_RELATED_OOIS = "relatedOois"
        const val ARG_TEXT = "text"
        const val ARG_DATE_OF_INSPECTION = "dateOfInspection"
    }

    /**
     * Builds an unsaved task whose id and localId are the same freshly generated value; the text
     * argument fills both the long text and the teaser text.
     */
    override fun newItem(args: Bundle?): Task {
        val title = args?.getString(ARG_TITLE)
        // Defaults to open both when args is null and when the key is absent.
        val isOpen = args?.getBoolean(ARG_IS_OPEN, true) ?: true
        val related = CollectionUtils.safeCopy(args?.let { BundleUtils.getRelatedOois(it, ARG_RELATED_OOIS) })

        val text = args?.getString(ARG_TEXT)
        val dateOfInspection = args?.getString(ARG_DATE_OF_INSPECTION)

        // The id is generated for this repository's type, which later lets Type.fromId resolve it.
        val localId = SyncEngine.generateId(type)
        return Task.builder()
            .id(localId)
            .localId(localId)
            .title(title.orEmpty())
            .isOpen(isOpen)
            .forContentList(related)
            .dateOfInspection(dateOfInspection)
            .texts(Texts.builder().longText(text).build())
            .teaserText(text)
            .build()
    }

    /**
     * Returns null for unsyncable items. Sets createdAt and lastModifiedAt to one identical
     * timestamp and copies the long text into the teaser text.
     */
    override fun createBlocking(item: Task): Task? {
        if (!SyncUtils.isSyncable(item)) return null

        val timestamp = TimestampUtils.iso8601Timestamp()
        val updatedItem = item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(item.meta?.timestamp.safeBuilder().createdAt(timestamp).lastModifiedAt(timestamp).build())
                    .build(),
            )
            // The long text is also used as teaser text
            .teaserText(item.texts?.long)
            .build()

        // localId is passed as null; the returned JSON, when present, is parsed back into the
        // stored Task.
        val json = syncEngine.create(
            localId = null,
            objectJson = dbJson.asJson(updatedItem),
            snippetJson = dbJson.asSnippetJson(updatedItem),
            timestamp = timestamp,
        )

        val result = json?.let { dbJson.fromJson(it, Task::class.java) }

        // Cached ids are refreshed and a create broadcast sent only when the engine returned a
        // stored object.
        result?.let {
            refreshCachedIds()
            sendCreateBroadcast(localId = it.localId, backendId = it.backendId)
        }

        return result
    }

    /**
     * Returns null when the item has no local id or is not syncable. Only lastModifiedAt is
     * refreshed, so createdAt keeps its original value.
     */
    override fun updateBlocking(item: Task): Task? {
        val localId = item.localId ?: return null

        if (!SyncUtils.isSyncable(item)) return null

        val updatedItem = item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(
                        // Update the last modified timestamp
                        item.meta?.timestamp.safeBuilder()
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                            .build(),
                    )
                    .build(),
            )
            .build()

        val json = syncEngine.update(
            localId = localId,
            objectJson = dbJson.asJson(updatedItem),
            snippetJson = dbJson.asSnippetJson(updatedItem),
        )

        // A null result from syncEngine.update yields null here and suppresses the broadcast;
        // unlike createBlocking, cached ids are not refreshed.
        val result = json?.let { dbJson.fromJson(it, Task::class.java) }

        result?.let {
            sendUpdateBroadcast(localId = it.localId, backendId = it.backendId)
        }

        return result
    }
}
