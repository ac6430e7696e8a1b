package com.zendelix.sdk.api.sync

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import com.zendelix.sdk.logging.FileLogger
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import java.util.concurrent.Executors

/** The sync repositories of the app, their settings, and the sync runs. */
class RepositoryManager private constructor(context: Context) {

    enum class BoolSyncSetting { SYNC_IMAGES_WITH_MOBILE_DATA, WRITE_SYNC_LOG_TO_FILE }

    enum class StringSyncSetting { CMS_ACTIVE_LOGON_ORGANIZATION }

    private val context: Context = context.applicationContext ?: context
    private val oa = OAX(this.context)
    private val preferences = this.context.getSharedPreferences("sync_settings", Context.MODE_PRIVATE)

    /** Logs to the SDK's logger and, while switched on in the settings, to the sync log file. */
    @JvmField
    val syncLogger: Logger = StackedLogger(
        listOf(OA.sharedConfiguration?.logger ?: Logger.LOGCAT, FileLogger(this.context, "sync.txt").apply {
            setLogEnabled { get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE) }
        }),
    )

    fun getSyncLogger(): Logger = syncLogger

    val tasks = TasksRepository(oa, syncLogger)
    val facilities = oa.cms().communityAddon().let { cms ->
        Repository.Remote(
            oa, Repository.Type.FACILITIES, syncLogger, Facility::class.java,
            cms::loadFacilityIds, cms::loadFacilities, cms::createFacility, cms::updateFacility, cms::deleteFacility,
        )
    }
    val images = content(Repository.Type.IMAGES, OoiType.IMAGE, Image::class.java)
    val plans = content(Repository.Type.PLANS, OoiType.TOUR, Tour::class.java, plans = true)
    val tracks = content(Repository.Type.TRACKS, OoiType.TRACK, Track::class.java)
    val routes = content(Repository.Type.ROUTES, OoiType.TOUR, Tour::class.java)
    val pois = content(Repository.Type.POIS, OoiType.POI, Poi::class.java)
    val conditions = content(Repository.Type.CONDITIONS, OoiType.CONDITION, Condition::class.java)
    val comments = content(Repository.Type.COMMENTS, OoiType.COMMENT, Comment::class.java)
    /** Contents saved for offline use. */
    val offlineContents = Repository.Local(oa, Repository.Type.OFFLINE_CONTENTS, syncLogger, OoiDetailed::class.java)
    val baskets = BasketsRepository(oa, syncLogger)
    val starredBaskets = StarredBasketsRepository(oa, syncLogger)
    val userProfile = UserProfileRepository(oa, syncLogger)
    val offlineMaps = OfflineMapsRepository(oa, syncLogger)

    val socialFollowers = Followers()
    val socialBlocking = Blocking()
    val socialBlockers = Blockers()

    val contentReach: ContentReachReportQueue get() = QueueManager.getInstance(context).contentReach

    val syncManager = SyncManager()

    /** Tasks follow the facilities and tracks they refer to, so that one sync gives them their backend ids first. */
    fun repositories(): List<Repository<*>> = listOf(facilities, images, plans, tracks, tasks, routes, pois, conditions, comments, baskets, starredBaskets, userProfile, offlineMaps, offlineContents)

    fun utils(): Utils = Utils(this)

    fun get(setting: BoolSyncSetting): Boolean = preferences.getBoolean(setting.name, false)

    fun set(setting: BoolSyncSetting, value: Boolean) = preferences.edit().putBoolean(setting.name, value).apply()

    fun get(setting: StringSyncSetting): String? = preferences.getString(setting.name, null)

    fun set(setting: StringSyncSetting, value: String?) = preferences.edit().putString(setting.name, value).apply()

    fun requestSync(vararg types: Repository.Type) = requestSync(types.toList())

    /** Syncs the repositories of [types] that are ready to sync, in the background. */
    fun requestSync(types: List<Repository.Type>) {
        syncManager.request((repositories() + socialBlocking.repository).filter { it.type in types && it.syncShouldStart(SyncTrigger.AUTOMATIC) })
    }

    /** Syncs every repository that is ready to sync for [trigger], in the background. */
    @JvmOverloads
    fun requestCommunitySync(trigger: SyncTrigger = SyncTrigger.AUTOMATIC) {
        syncLogger.d(RepositoryManager::class.java.simpleName, "community sync requested: $trigger")
        syncManager.request((repositories() + socialBlocking.repository).filter { it.syncShouldStart(trigger) })
    }

    /** The backend ids of [ids], in order; null when any local id has no backend id yet. */
    fun mapLocalIdsToBackendIdsOrFail(ids: List<String>): List<String>? = ids.map { id ->
        if (!SyncUtils.isLocalId(id)) id else repository(Repository.Type.fromId(id))?.syncEngine?.find(id)?.backendId ?: return null
    }

    /** For each of [ids] that is stored with a backend id, the local ids of its stored copies. */
    fun mapBackendIdsToLocalIds(ids: List<String>): Map<String, List<String>>? =
        ids.associateWith { id -> repositories().mapNotNull { r -> r.syncEngine.find(id)?.takeIf { it.backendId == id }?.localId } }
            .filterValues { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }

    /** Removes all content and sync state of the signed-in user from this device. */
    fun logoutUser(): BaseRequest<Unit> = BaseRequest.of {
        repositories().forEach { it.syncEngine.clear(); it.refreshCachedIds() }
        listOf(socialFollowers, socialBlocking, socialBlockers).forEach { it.clear() }
        set(StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION, null)
        syncManager.reset()
    }

    /** The signed-in user's own contents of [ooiType] ([plans]: the tours they planned), synced like the facilities. */
    private fun <T : OoiDetailed> content(type: Repository.Type, ooiType: OoiType, cls: Class<T>, plans: Boolean = false) =
        oa.cms().communityAddon().let { cms ->
            Repository.Remote(
                oa, type, syncLogger, cls, { cms.loadContentIds(ooiType, plans) }, { ids -> cms.loadContents(ids).transform { it.filterIsInstance(cls) } },
                { json -> cms.createContent(ooiType, if (plans) json.put("plan", true) else json).transform(cls::cast) },
                { id, json -> cms.updateContent(ooiType, id, json).transform(cls::cast) }, { id -> cms.deleteContent(ooiType, id) },
            )
        }

    private fun repository(type: Repository.Type?): Repository<*>? = repositories().firstOrNull { it.type == type }

    /** Runs syncs one after another and publishes their [SyncStatus]. */
    inner class SyncManager {
        private val executor = Executors.newSingleThreadExecutor()
        private val status = MutableLiveData(SyncStatus.builder().unsyncedObjectIds(pendingIds()).build())

        val syncStatusLiveData: LiveData<SyncStatus> get() = status

        internal fun request(repositories: List<Repository<*>>) {
            if (repositories.isNotEmpty()) executor.execute { sync(repositories) }
        }

        /** Syncs [repositories] on the calling thread and returns the final status. */
        fun sync(repositories: List<Repository<*>>): SyncStatus {
            val queried = repositories.map { it.type }
            var current = SyncStatus.builder().running(true).queriedRepositories(queried).build()
            var error: SyncError? = null
            val done = LinkedHashSet<Repository.Type>()
            for (repository in repositories) {
                current = current.newBuilder().currentRepositories(listOf(repository.type)).doneRepositories(done.toSet()).build()
                status.postValue(current)
                syncLogger.d(RepositoryManager::class.java.simpleName, "sync ${repository.type.identifier}")
                repository.syncEngine.sync()?.let { error = error ?: it }
                done.add(repository.type)
            }
            current = current.newBuilder().running(false).currentRepositories(emptyList()).doneRepositories(done)
                .syncError(error).unsyncedObjectIds(pendingIds()).build()
            status.postValue(current)
            return current
        }

        internal fun reset() = status.postValue(SyncStatus.builder().build())

        private fun pendingIds() = repositories().flatMap { it.syncEngine.pendingIds() }
    }

    /** A set of user ids kept on this device. */
    open inner class UserIds(private val key: String) {
        protected fun contains(user: User?): Boolean = user?.id != null && ids().contains(user.id)
        protected fun ids(): Set<String> = preferences.getStringSet(key, emptySet())!!
        protected fun change(user: User, add: Boolean) =
            preferences.edit().putStringSet(key, if (add) ids() + user.id else ids() - user.id).apply()
        internal open fun clear() = preferences.edit().remove(key).apply()
    }

    /** The users who follow the signed-in user. */
    inner class Followers : UserIds(Repository.Type.SOCIAL_FOLLOWERS.identifier) {
        fun isFollower(user: User?) = contains(user)

        /** Removes [user] from the followers; yields the removed user's id. */
        fun delete(user: User): BaseRequest<IdObject?> = BaseRequest.of {
            change(user, false)
            IdObject.builder().id(user.id).build()
        }
    }

    /** The users the signed-in user blocks; [repository] syncs them with the backend. */
    inner class Blocking : UserIds(Repository.Type.SOCIAL_BLOCKING.identifier) {
        val repository = SocialBlockingRepository(oa, syncLogger) { preferences.edit().putStringSet(Repository.Type.SOCIAL_BLOCKING.identifier, it).apply() }
        fun isBlocking(user: User?) = contains(user)
        fun block(user: User): BaseRequest<Unit> = BaseRequest.of { change(user, true); repository.enqueue(user.id, true) }
        fun unblock(user: User): BaseRequest<Unit> = BaseRequest.of { change(user, false); repository.enqueue(user.id, false) }
        override fun clear() { super.clear(); repository.syncEngine.clear() }
    }

    /** The users who block the signed-in user. */
    inner class Blockers : UserIds(Repository.Type.SOCIAL_BLOCKERS.identifier) {
        fun isBlocker(user: User?) = contains(user)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: RepositoryManager? = null

        @JvmStatic
        fun instance(context: Context?): RepositoryManager =
            instance ?: synchronized(this) { instance ?: RepositoryManager(context!!).also { instance = it } }
    }
}
