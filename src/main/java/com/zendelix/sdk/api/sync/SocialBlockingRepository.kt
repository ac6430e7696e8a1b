package com.zendelix.sdk.api.sync

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The users the signed-in user blocks, synced with the backend: a sync sends the queued blocks and
 * unblocks (the last one per user), then hands the backend's blocked user ids to [onSynced].
 */
class SocialBlockingRepository(oa: OAX, syncLogger: Logger, private val onSynced: (Set<String>) -> Unit) :
    Repository.Local<User>(oa, Type.SOCIAL_BLOCKING, syncLogger, User::class.java) {

    override fun syncShouldStart(syncTrigger: SyncTrigger) = oa.communityX().user().activeSession != null

    /** Queues blocking ([blocked]) or unblocking user [userId] for the next sync. */
    fun enqueue(userId: String, blocked: Boolean) = syncEngine.queueStore.enqueue(
        SyncEngineQueueStore.Tag.BEFORE_UPLOAD, userId, ObjectMappers.getSharedMapper().createObjectNode().put("blocked", blocked))

    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? =
        oa.communityX().social().setUserBlocked(key, objects.last().path("blocked").asBoolean()).syncResult().exceptionOrNull()
            ?.let { SyncError("${type.identifier}: ${it.message}", it) }

    /** The backend's ids go to [onSynced]; no objects are kept in the sync store. */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val ids = RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, oa.communityX().social().loadBlockedUserIds().syncResult())
        ids.data?.let { list -> onSynced(list.map { it.id }.toSet()) }
        return SyncData(ids.data?.let { emptyList() }, ids.error)
    }
}
