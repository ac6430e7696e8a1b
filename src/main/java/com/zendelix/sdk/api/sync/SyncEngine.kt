/*
 * Keeps one repository's objects in a JSON store file and a separate queue file, and syncs them
 * through the Repository callbacks. Local create, update and delete only change an entry's state
 * and save the file. sync then runs the BEFORE_UPLOAD queue, uploads the pending entries, runs the
 * AFTER_UPLOAD queue, fetches the server's id list and downloads new or changed objects in blocks.
 * Each Entry keeps base, the server's last version, so a pending edit can be diffed and replayed
 * onto newer server data. The public methods are @Synchronized, so local writes wait while a sync
 * runs.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.NetworkError
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.utils.TimestampUtils
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The local store of one repository (a JSON file in the app's files) and its synchronisation:
 * local creates, updates and deletes are uploaded, then the server's objects are downloaded, with
 * pending local changes merged into them.
 */
class SyncEngine(context: Context, private val repository: Repository<*>) {

    /** One stored object. [base] is the last version known to the server. */
    class Entry(
        var localId: String = "",
        var backendId: String? = null,
        var state: String = SYNCED,
        var timestamp: String? = null,
        var json: ObjectNode? = null,
        var snippet: ObjectNode? = null,
        var base: ObjectNode? = null,
    )

    /**
     * lastSync is set only after a pass that reaches the end of the download.
     */
    class Store(var entries: MutableList<Entry> = mutableListOf(), var lastSync: String? = null)

    private val dir = File(context.filesDir, "sync")
    private val file = File(dir, "${repository.type.identifier}.json")
    private val mapper get() = ObjectMappers.getSharedMapper()
    /**
     * Stays null until the first call to store(). clear() replaces it with an empty Store.
     */
    private var store: Store? = null

    val queueStore = SyncEngineQueueStore(File(dir, "${repository.type.identifier}.queue.json"))

    /**
     * The file is read only on first access. Later calls use the copy in memory.
     */
    @Synchronized
    private fun store(): Store = store ?: (if (file.exists()) mapper.readValue(file, Store::class.java) else Store()).also { store = it }

    @Synchronized
    private fun save() {
        dir.mkdirs()
        mapper.writeValue(file, store())
    }

    /**
     * DELETED entries stay in the store until the server confirms the delete, but readers don't
     * see them.
     */
    @Synchronized
    fun entries(): List<Entry> = store().entries.filter { it.state != DELETED }

    /**
     * Matches either id, so callers may pass a local id or a backend id.
     */
    @Synchronized
    fun find(id: String?): Entry? = entries().firstOrNull { it.localId == id || it.backendId == id }

    @Synchronized
    fun lastSync(): String? = store().lastSync

    /** Local ids of the objects that wait for upload. */
    @Synchronized
    fun pendingIds(): List<String> = store().entries.filter { it.state != SYNCED }.map { it.localId }

    /** Stores a new object under [localId] (a new one when null) and returns the stored json. */
    @Synchronized
    fun create(localId: String?, objectJson: ObjectNode, snippetJson: ObjectNode?, timestamp: String): ObjectNode? {
        val id = localId ?: generateId(repository.type)
        // A duplicate local id stores nothing and returns null.
        if (store().entries.any { it.localId == id }) return null
        val json = withLocalId(objectJson, id)
        // CREATED with a null backendId and no base, so the next sync sends a create.
        store().entries.add(Entry(id, null, CREATED, timestamp, json, snippetJson?.let { withLocalId(it, id) }))
        save()
        return json
    }

    /** Stores [objectJson] under [localId] as the server's current version of [backendId]. */
    @Synchronized
    fun put(localId: String, backendId: String?, objectJson: ObjectNode) {
        // Any earlier entry under this local id is dropped, together with its pending changes.
        store().entries.removeAll { it.localId == localId }
        val json = withLocalId(objectJson, localId)
        // base is the server json without the localId field, and it is what later edits are diffed
        // against.
        store().entries.add(Entry(localId, backendId, SYNCED, lastModifiedAt(objectJson), json, null, objectJson))
        save()
    }

    /** Replaces a stored object; it is uploaded by the next sync. Null when it is not stored. */
    @Synchronized
    fun update(localId: String, objectJson: ObjectNode, snippetJson: ObjectNode?): ObjectNode? {
        val entry = find(localId) ?: return null
        entry.json = withLocalId(objectJson, entry.localId)
        entry.snippet = snippetJson?.let { withLocalId(it, entry.localId) }
        entry.timestamp = TimestampUtils.iso8601Timestamp()
        // A CREATED entry stays CREATED so that it is still created, not patched. An UPDATED entry
        // stays UPDATED.
        if (entry.state == SYNCED) entry.state = UPDATED
        save()
        return entry.json
    }

    /** Removes a stored object; one the server knows is kept as deleted until the next sync. */
    @Synchronized
    fun delete(localId: String): Boolean {
        val entry = find(localId) ?: return false
        // An object that was never uploaded is unknown to the server, so it is removed at once.
        if (entry.backendId == null) store().entries.remove(entry) else entry.state = DELETED
        save()
        return true
    }

    /** Ids of the stored objects that match [query], newest first. */
    @Synchronized
    fun query(query: RepositoryQuery): List<String> {
        // A null or blank text turns off the title filter. Matching ignores case.
        val text: String? = query.mFilterQuery?.query?.lowercase()
        // Sorts on createdAt, then on the entry timestamp, as descending strings. The ids returned
        // are the json "id", which is the local id until the server assigns one, and offset and
        // count apply after filtering.
        return entries()
            .filter { e -> query.mExcludeIds.none { it == e.localId || it == e.backendId || it == e.json?.path("id")?.asText() } }
            .filter { e -> text.isNullOrBlank() || e.json?.path("title")?.asText("")?.lowercase()?.contains(text) == true }
            .sortedByDescending { it.json?.path("meta")?.path("timestamp")?.path("createdAt")?.asText(null) ?: it.timestamp ?: "" }
            .mapNotNull { it.json?.path("id")?.asText(null) }
            .drop(query.mOffset)
            .take(query.mCount)
    }

    @Synchronized
    fun clear() {
        // The memory store is reset first, so later reads don't reload the deleted file.
        store = Store()
        file.delete()
        queueStore.clear()
    }

    /**
     * Uploads the local changes and downloads the server's objects. Returns the error that
     * stopped the sync, or the last reported error of a skipped object, or null.
     */
    @Synchronized
    fun sync(): SyncError? = try {
        runSync()
    } catch (e: IOException) {
        // Entries saved before the exception keep their new state.
        NetworkError(e)
    } catch (e: Exception) {
        SyncError(e.message, e)
    }

    private fun runSync(): SyncError? {
        var reported: SyncError? = null
        // ContinueWithObjectError skips just this object, and is remembered only when reportError
        // is set, the last one winning. Any other non-null error stops the sync, while null never
        // does.
        fun failed(error: SyncError?): Boolean {
            if (error is ContinueWithObjectError) {
                if (error.reportError) reported = error
                return false
            }
            return error != null
        }

        // A failing queue stops the sync before any upload.
        handleQueues(SyncEngineQueueStore.Tag.BEFORE_UPLOAD)?.let { return it }

        // Iterates over a copy, because a successful delete removes the entry from the store list.
        for (entry in store().entries.toList()) {
            val json = entry.json ?: continue
            val backendId = entry.backendId
            when {
                entry.state == CREATED -> {
                    val result = repository.createObjectOnServer(json, entry.timestamp ?: TimestampUtils.iso8601Timestamp())
                    val data = result.data
                    if (data != null) stored(entry, data) else if (failed(result.error)) return result.error
                }
                // UPDATED or DELETED entries without a backendId are skipped.
                entry.state == UPDATED && backendId != null -> {
                    val patches = SyncPatch.diff(entry.base, json)
                    val result = repository.updateObjectOnServer(backendId, json, patches, TimestampUtils.iso8601Timestamp())
                    val data = result.data
                    if (data != null) stored(entry, data) else if (failed(result.error)) return result.error
                }
                entry.state == DELETED && backendId != null -> {
                    val result = repository.deleteObjectOnServer(backendId, json)
                    if (result.data != null) store().entries.remove(entry) else if (failed(result.error)) return result.error
                }
            }
            // Saving after each entry keeps finished uploads even if a later one stops the sync.
            save()
        }

        handleQueues(SyncEngineQueueStore.Tag.AFTER_UPLOAD)?.let { return it }

        val ids = repository.fetchAllIds()
        // When the id fetch fails, downloads are skipped and lastSync stays as it was.
        val remote = ids.data ?: return ids.error
        val remoteIds = remote.map { it.id }.toSet()
        // Only SYNCED entries that the server no longer lists are dropped, so pending local
        // changes survive.
        store().entries.removeAll { it.state == SYNCED && it.backendId != null && it.backendId !in remoteIds }
        val toLoad = remote.filter { r ->
            val entry = store().entries.firstOrNull { it.backendId == r.id }
            // For example, a remote lastModifiedAt of T2 against a local T1 loads the object, and
            // equal values skip it. A null remote value always loads it, and a local DELETED entry
            // is never reloaded.
            entry == null || (entry.state != DELETED && (r.lastModifiedAt == null || r.lastModifiedAt != entry.timestamp))
        }.map { it.id }

        // For example, 120 ids are fetched as blocks of 50, 50 and 20.
        for (block in toLoad.chunked(BLOCK_SIZE)) {
            val objects = repository.fetchObjectsFromServer(block)
            val data = objects.data
            if (data != null) data.forEach { downloaded(it) } else if (failed(objects.error)) return objects.error
        }
        store().lastSync = TimestampUtils.iso8601Timestamp()
        save()
        repository.refreshCachedIds()
        return reported
    }

    private fun handleQueues(tag: SyncEngineQueueStore.Tag): SyncError? {
        for ((key, objects) in queueStore.entries(tag)) {
            repository.handleQueue(tag, key, objects)?.let { return it }
            // A queue key is removed only after its handler succeeds. The first error stops here
            // and leaves that key and the later ones queued.
            queueStore.remove(tag, key)
        }
        return null
    }

    /** The server accepted an upload: the entry now holds the server's version. */
    private fun stored(entry: Entry, result: ResultObject) {
        entry.backendId = result.backendId
        entry.base = result.json
        // With needsUpdate the local json is kept and the state stays UPDATED, so the next sync
        // sends the diff against the new base.
        if (!result.needsUpdate) {
            entry.json = withLocalId(result.json, entry.localId)
            result.snippetJson?.let { entry.snippet = withLocalId(it, entry.localId) }
        }
        entry.timestamp = lastModifiedAt(result.json)
        entry.state = if (result.needsUpdate) UPDATED else SYNCED
    }

    /** A server object arrived: stored as is, or merged with the pending local changes. */
    private fun downloaded(result: ResultObject) {
        // Server objects match entries by backend id only.
        val entry = store().entries.firstOrNull { it.backendId == result.backendId }
        if (entry == null) {
            // An object the device doesn't know yet gets a new local id.
            val localId = generateId(repository.type)
            store().entries.add(
                Entry(localId, result.backendId, SYNCED, lastModifiedAt(result.json), withLocalId(result.json, localId),
                    result.snippetJson?.let { withLocalId(it, localId) }, result.json),
            )
            return
        }
        val json = if (entry.state == UPDATED && entry.json != null) {
            // The local edits, as a diff against the old base, are replayed onto the server's new
            // version. The state stays UPDATED, so they are uploaded on the next sync.
            SyncPatch.apply(result.json, SyncPatch.diff(entry.base, entry.json!!), repository.mergeStrategies())
        } else {
            entry.state = SYNCED
            // The old snippet is kept when the server sends none.
            entry.snippet = result.snippetJson?.let { withLocalId(it, entry.localId) } ?: entry.snippet
            result.json
        }
        entry.json = withLocalId(json, entry.localId)
        // base always becomes the server's version, so later diffs hold only the local edits.
        entry.base = result.json
        entry.timestamp = lastModifiedAt(result.json)
    }

    private fun withLocalId(json: ObjectNode, localId: String): ObjectNode {
        // Works on a copy, so the caller's node is left unchanged. "id" is filled only when it is
        // missing or null, while "localId" is always overwritten.
        val copy = json.deepCopy()
        if (!copy.hasNonNull("id")) copy.put("id", localId)
        return copy.put("localId", localId)
    }

    private fun lastModifiedAt(json: ObjectNode): String? =
        json.path("meta").path("timestamp").path("lastModifiedAt").asText(null)

    companion object {
        const val CREATED = "created"
        const val UPDATED = "updated"
        const val DELETED = "deleted"
        const val SYNCED = "synced"
        // The number of ids sent in each fetchObjectsFromServer call.
        private const val BLOCK_SIZE = 50

        /** A new local id; its prefix names the repository (see [Repository.Type.fromId]). */
        @JvmStatic
        fun generateId(type: Repository.Type): String = "${type.identifier}:${UUID.randomUUID()}"
    }
}
