/*
 * Keeps objects of one Type in a lazily created SyncEngine, converting them to and from ObjectNode
 * JSON through DbJson. The blocking methods do the store work. Create and delete then refresh the
 * cached id set, and each change sends a local broadcast naming the type and the object's local
 * and backend ids. The create, update, delete, load and loadIds wrappers defer their work into a
 * BaseRequest. Subclasses supply the server hooks a sync calls: Local answers each with a
 * SyncError and never starts a sync, while Remote sends objects through request functions it is
 * given, after swapping in backend image ids.
 */
package com.zendelix.sdk.api.sync

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils

/**
 * Objects of one [Type], stored on the device by its [SyncEngine] and synchronised with the
 * backend through the server hooks that each repository implements.
 */
abstract class Repository<T : Any>(val oa: OAX, val type: Type, val syncLogger: Logger) {

    /** The repositories. Local ids start with the identifier of the repository that made them. */
    enum class Type(val identifier: String, val ooiType: OoiType?) {
        /**
         * Each identifier is what fromId reads before the first colon of a local id, as in
         * "baskets:my_map". ROUTES and PLANS share OoiType.TOUR, and a null ooiType means newItem
         * writes no "type" field.
         */
        TASKS("tasks", OoiType.TASK),
        FACILITIES("facilities", OoiType.FACILITY),
        ROUTES("routes", OoiType.TOUR),
        PLANS("plans", OoiType.TOUR),
        TRACKS("tracks", OoiType.TRACK),
        POIS("pois", OoiType.POI),
        IMAGES("images", OoiType.IMAGE),
        CONDITIONS("conditions", OoiType.CONDITION),
        COMMENTS("comments", null),
        BASKETS("baskets", null),
        STARRED_BASKETS("starredbaskets", null),
        USER_PROFILE("userprofile", OoiType.USER),
        OFFLINE("offline", null),
        PURCHASES("purchases", null),
        BUDDY_BEACON("buddybeacon", null),
        SOCIAL_FOLLOWERS("socialfollowers", null),
        SOCIAL_BLOCKING("socialblocking", null),
        SOCIAL_BLOCKERS("socialblockers", null),
        OFFLINE_CONTENTS("offlinecontents", null);

        companion object {
            /** The repository whose local id [id] is, or null for a backend id. */
            @JvmStatic
            fun fromId(id: String?): Type? {
                // substringBefore returns "" when there is no colon, and no identifier equals
                // that. So "baskets:my_map" gives BASKETS, while "12345", "foo:bar" and null all
                // give null.
                val prefix = id?.substringBefore(':', "") ?: return null
                return values().firstOrNull { it.identifier == prefix }
            }
        }
    }

    /** Converts between objects and the JSON kept in the local store. */
    class DbJson {
        /**
         * This is a getter, so the shared mapper is fetched on each use instead of being held.
         */
        private val mapper get() = ObjectMappers.getSharedMapper()

        fun asJson(item: Any): ObjectNode = mapper.valueToTree(item)

        /**
         * OoiDetailed objects are stored in their snippet form; any other object is serialized
         * whole.
         */
        fun asSnippetJson(item: Any): ObjectNode = mapper.valueToTree((item as? OoiDetailed)?.asSnippet() ?: item)

        /**
         * Any conversion exception becomes null, so callers treat null as a failed conversion.
         */
        fun <V> fromJson(json: ObjectNode, cls: Class<V>): V? =
            try { mapper.treeToValue(json, cls) } catch (e: Exception) { null }
    }

    /**
     * The class that stored JSON is converted into on load.
     */
    abstract val objectClass: Class<T>

    val dbJson = DbJson()

    /**
     * Created once, on first access, by Kotlin's synchronized lazy initializer.
     */
    val syncEngine: SyncEngine by lazy { SyncEngine(oa.context, this) }

    /** Local and backend ids of the stored objects, refreshed after each change. */
    @Volatile
    private var cachedIds: Set<String>? = null

    /**
     * Server hooks called during a sync. Each returns a SyncData, which Local builds with a null
     * result and a SyncError.
     */
    abstract fun fetchAllIds(): SyncData<List<ResultIdObject>>

    abstract fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>>

    abstract fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject>

    abstract fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject>

    abstract fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject>

    /** Hands queued operations to the server; a returned error keeps them queued. */
    abstract fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError?

    /** Per-field strategies for merging local changes into changed server objects. */
    open fun mergeStrategies(): Map<String, MergeStrategy> = emptyMap()

    /** A sync needs a signed-in user. */
    open fun syncShouldStart(syncTrigger: SyncTrigger): Boolean = oa.communityX().user().activeSession != null

    /**
     * Makes a new object that is not yet stored from optional arguments.
     */
    abstract fun newItem(args: Bundle?): T

    abstract fun createBlocking(item: T): T?

    abstract fun updateBlocking(item: T): T?

    /** Deletes the stored object; the server copy is deleted by the next sync. */
    open fun deleteBlocking(item: T): T? {
        val json = dbJson.asJson(item)
        // Falls back to "id" when "localId" is absent. An item with neither, with no stored entry,
        // or whose engine delete fails returns null without refreshing ids or broadcasting.
        val localId = json.path("localId").asText(null) ?: json.path("id").asText(null) ?: return null
        val entry = syncEngine.find(localId) ?: return null
        if (!syncEngine.delete(entry.localId)) return null
        // Refreshing before the broadcast means receivers that call contains() no longer find the
        // deleted ids.
        refreshCachedIds()
        sendBroadcast(ACTION_DELETED, entry.localId, entry.backendId)
        return item
    }

    /**
     * Null when no entry has the id or when its JSON cannot be converted to objectClass.
     */
    fun loadBlocking(id: String): T? = syncEngine.find(id)?.json?.let { dbJson.fromJson(it, objectClass) }

    /**
     * These wrappers defer the blocking work until the returned request is executed.
     */
    fun create(item: T): BaseRequest<T?> = request { createBlocking(item) }

    fun update(item: T): BaseRequest<T?> = request { updateBlocking(item) }

    fun delete(item: T): BaseRequest<T?> = request { deleteBlocking(item) }

    fun load(id: String): BaseRequest<T?> = request { loadBlocking(id) }

    /** Ids of the stored objects that match [query]; stored objects need no caching options. */
    @Suppress("UNUSED_PARAMETER")
    fun loadIds(query: RepositoryQuery, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        request { syncEngine.query(query) }

    fun lastSyncTimestamp(): String? = syncEngine.lastSync()

    /**
     * A null id is never contained. The first call fills the cache from the store, and both local
     * and backend ids match.
     */
    fun contains(id: String?): Boolean =
        id != null && (cachedIds ?: refreshCachedIds()).contains(id)

    /**
     * Collects every entry's local and backend id, skipping nulls, and publishes the set through
     * the volatile field before returning it.
     */
    fun refreshCachedIds(): Set<String> =
        syncEngine.entries().flatMap { listOfNotNull(it.localId, it.backendId) }.toSet().also { cachedIds = it }

    fun sendCreateBroadcast(localId: String?, backendId: String?) = sendBroadcast(ACTION_CREATED, localId, backendId)

    fun sendUpdateBroadcast(localId: String?, backendId: String?) = sendBroadcast(ACTION_UPDATED, localId, backendId)

    private fun sendBroadcast(action: String, localId: String?, backendId: String?) {
        // The broadcast stays inside the app process. Null ids are put as null extras, so
        // receivers can get null for either id.
        LocalBroadcastManager.getInstance(oa.context).sendBroadcast(
            Intent(action).putExtra(EXTRA_TYPE, type.identifier).putExtra(EXTRA_LOCAL_ID, localId).putExtra(EXTRA_BACKEND_ID, backendId),
        )
    }

    /** A request whose work runs when it is executed. */
    protected fun <R> request(block: () -> R): BaseRequest<R> = BaseRequest.of(block)

    /**
     * A repository whose objects are only kept on the device: this SDK has no server endpoint
     * for its type, so it never starts a sync.
     */
    open class Local<T : Any>(oa: OAX, type: Type, syncLogger: Logger, override val objectClass: Class<T>) :
        Repository<T>(oa, type, syncLogger) {

        // The error message names the type's identifier.
        private fun noServer() = SyncError("${type.identifier} has no server endpoint")

        // Never starts a sync, and every server hook below answers with noServer()'s error instead
        // of a result.
        override fun syncShouldStart(syncTrigger: SyncTrigger) = false
        override fun fetchAllIds() = SyncData<List<ResultIdObject>>(null, noServer())
        override fun fetchObjectsFromServer(ids: List<String>) = SyncData<List<ResultObject>>(null, noServer())
        override fun createObjectOnServer(json: ObjectNode, timestamp: String) = SyncData<ResultObject>(null, noServer())
        override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String) =
            SyncData<ResultObject>(null, noServer())
        override fun deleteObjectOnServer(id: String, json: ObjectNode?) = SyncData<DeleteResultObject>(null, noServer())
        // Returns the error for any queue, so no queued operation is handed over.
        override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? = noServer()

        /** A new object with a fresh local id, its title and other string fields taken from [args]. */
        override fun newItem(args: Bundle?): T {
            val json = ObjectMappers.getSharedMapper().createObjectNode()
            // Only String values are copied; a Bundle holding title "Hike" and count 3 gives
            // {"title":"Hike"}.
            args?.keySet()?.forEach { key -> (args.get(key) as? String)?.let { json.put(key, it) } }
            val localId = SyncEngine.generateId(type)
            // Written after the arguments, so a Bundle key "id" or "localId" is overwritten by the
            // generated id.
            json.put("id", localId).put("localId", localId)
            // Types with an ooiType get it serialized under "type"; TASKS, for example, writes the
            // JSON form of OoiType.TASK.
            type.ooiType?.let { json.set<JsonNode>("type", ObjectMappers.getSharedMapper().valueToTree<JsonNode>(it)) }
            // A failed conversion here throws IllegalArgumentException, with the JSON in the
            // message, instead of returning null.
            return dbJson.fromJson(json, objectClass) ?: throw IllegalArgumentException("cannot create ${objectClass.simpleName} from $json")
        }

        override fun createBlocking(item: T): T? {
            val timestamp = TimestampUtils.iso8601Timestamp()
            // The local id comes from the item's "localId" field and may be null. The store
            // receives the full and snippet JSON with the current ISO 8601 timestamp, and a null
            // store result returns null.
            val json = syncEngine.create(dbJson.asJson(item).path("localId").asText(null), dbJson.asJson(item), dbJson.asSnippetJson(item), timestamp)
                ?: return null
            refreshCachedIds()
            // The broadcast uses the stored JSON's local id and no backend id.
            sendCreateBroadcast(json.path("localId").asText(null), null)
            return dbJson.fromJson(json, objectClass)
        }

        override fun updateBlocking(item: T): T? {
            // Items without "localId" are not updated, and the store is left untouched.
            val localId = dbJson.asJson(item).path("localId").asText(null) ?: return null
            val json = syncEngine.update(localId, dbJson.asJson(item), dbJson.asSnippetJson(item)) ?: return null
            // The backend id is looked up after the update, and the cached id set is left as it
            // is.
            sendUpdateBroadcast(localId, syncEngine.find(localId)?.backendId)
            return dbJson.fromJson(json, objectClass)
        }
    }

    /**
     * A repository synchronised through the backend's content endpoints that [loadIds],
     * [loadObjects], [createOnServer], [updateOnServer] and [deleteOnServer] call. Related local ids
     * are not mapped here; local images are replaced by their backend copies before upload.
     */
    class Remote<T : OoiSnippet>(
        oa: OAX,
        type: Type,
        syncLogger: Logger,
        objectClass: Class<T>,
        private val loadIds: () -> BaseRequest<IdListAnswer>,
        private val loadObjects: (List<String>) -> BaseRequest<List<T>>,
        private val createOnServer: (ObjectNode) -> BaseRequest<T>,
        private val updateOnServer: (String, ObjectNode) -> BaseRequest<T>,
        private val deleteOnServer: (String) -> BaseRequest<Unit>,
    ) : Local<T>(oa, type, syncLogger, objectClass) {

        /**
         * Brings back the base rule that a sync needs an active session, which Local switches off.
         */
        override fun syncShouldStart(syncTrigger: SyncTrigger) = oa.communityX().user().activeSession != null

        /**
         * Each server hook runs its request through syncResult() and lets RepositoryHelper turn
         * the answer into SyncData.
         */
        override fun fetchAllIds() = RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, loadIds().syncResult())

        override fun fetchObjectsFromServer(ids: List<String>) =
            RepositoryHelper.handleFetchObjectsOoiListResult(this, loadObjects(ids).syncResult())

        override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
            // JSON that cannot become objectClass ends with ContinueWithObjectError(false) and no
            // server call.
            val item = dbJson.fromJson(json, objectClass) ?: return SyncData(null, ContinueWithObjectError(false))
            // A non-null result from the ownership check is returned as the outcome and stops the
            // upload.
            RepositoryHelper.checkObjectBelongsToUser(this, item)?.let { return it }
            // Building the helper may first sync local images that have no backend id yet.
            val helper = ImageUploadHelper.createBlocking(oa.context, item)
            // The local id travels in meta.externalInfo, the backend gives the id.
            val upload = uploadJson(item, helper).putNull("id")
            // putObject replaces any existing externalInfo object, and meta is created when it is
            // missing.
            meta(upload).putObject("externalInfo").put("id", item.localId)
            return RepositoryHelper.handleCreateObjectResult(this, helper, createOnServer(upload).syncResult())
        }

        override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
            val item = dbJson.fromJson(json, objectClass) ?: return SyncData(null, ContinueWithObjectError(false))
            val helper = ImageUploadHelper.createBlocking(oa.context, item)
            // The id stays in the JSON, and externalInfo is dropped, so the local id is sent only
            // on create.
            val upload = uploadJson(item, helper)
            meta(upload).remove("externalInfo")
            return RepositoryHelper.handleUpdateObjectResult(this, id, helper, updateOnServer(id, upload).syncResult())
        }

        /**
         * The stored JSON is not used; only the backend id is sent.
         */
        override fun deleteObjectOnServer(id: String, json: ObjectNode?) =
            RepositoryHelper.handleDeleteObjectResult(this, id, deleteOnServer(id).syncResult())

        /** These repositories queue no operations. */
        override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? = null

        /**
         * Reuses an existing object node; a missing or non-object meta is replaced by a new empty
         * object.
         */
        private fun meta(json: ObjectNode) = json.get("meta") as? ObjectNode ?: json.putObject("meta")

        private fun uploadJson(item: T, helper: ImageUploadHelper): ObjectNode {
            val mapper = ObjectMappers.getSharedMapper()
            // Overwrites images and primaryImage with the helper's backend versions. Images still
            // pending are left out, and a missing primary image is written as JSON null.
            return SyncUtils.asUploadJson(item)
                .set<ObjectNode>("images", mapper.valueToTree<JsonNode>(helper.uploadImages))
                .set<ObjectNode>("primaryImage", mapper.valueToTree<JsonNode>(helper.uploadPrimaryImage))
        }
    }

    companion object {
        /**
         * These are the actions and extra keys of the broadcasts sent by sendBroadcast; receivers
         * match on these strings.
         */
        const val ACTION_CREATED = "com.zendelix.sdk.sync.OBJECT_CREATED"
        const val ACTION_UPDATED = "com.zendelix.sdk.sync.OBJECT_UPDATED"
        const val ACTION_DELETED = "com.zendelix.sdk.sync.OBJECT_DELETED"
        const val EXTRA_TYPE = "type"
        const val EXTRA_LOCAL_ID = "local_id"
        const val EXTRA_BACKEND_ID = "backend_id"
    }
}
