package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.User

/** Questions about the local state of content, answered from the repositories. */
class Utils(private val manager: RepositoryManager) {

    /**
     * Drops queued operations of objects that are no longer stored, except those of [keepIds]
     * (objects still being made, such as the track being recorded).
     */
    fun cleanupPendingSyncData(keepIds: Array<String?>): BaseRequest<Unit> = BaseRequest.of {
        manager.repositories().forEach { repository ->
            SyncEngineQueueStore.Tag.values().forEach { tag ->
                repository.syncEngine.queueStore.entries(tag).keys
                    .filter { key -> key !in keepIds && repository.syncEngine.find(key) == null }
                    .forEach { repository.syncEngine.queueStore.remove(tag, it) }
            }
        }
    }

    /** Content made on this device that the server does not have in its latest version yet. */
    fun isUnsyncedContent(ooi: OoiSnippet?): Boolean {
        val id = ooi?.id ?: return false
        if (SyncUtils.isLocalId(id)) return true
        return manager.repositories().any { repository ->
            repository.syncEngine.find(id)?.let { it.state != SyncEngine.SYNCED } == true
        }
    }

    /** Content of the signed-in user: made on this device, without an author, or authored by the user. */
    fun isOwnedContent(ooi: OoiSnippet?): Boolean {
        if (ooi == null) return false
        if (SyncUtils.isLocalId(ooi.id) || SyncUtils.isLocalId(ooi.localId)) return true
        val authorId = ooi.meta?.author?.id ?: return true
        return manager.userProfile.isLocalUser(authorId)
    }

    companion object {
        /** The user's backend id, null for a user the backend does not know yet. */
        @JvmStatic
        fun getBackendId(user: User?): String? = user?.backendId
    }
}
