package mypage

import android.content.Context
import app.query.RepositoryQueryHolder
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.RepositoryQuery

/**
 * Turns queries on the local repositories into list queries, and makes sure the repositories
 * they read are synced.
 */
class SyncQueryFactory private constructor(context: Context) {
    private val repositoryManager = RepositoryManager.instance(context.applicationContext)

    /** The list query for [query]; its repository is synced so the list shows current data. */
    fun create(query: RepositoryQuery): RepositoryQueryHolder {
        submit(query)
        return RepositoryQueryHolder(query)
    }

    /** Requests a sync of the repository [query] reads. */
    fun submit(query: RepositoryQuery) {
        repositoryManager.requestSync(query.mType)
    }

    companion object {
        @Volatile
        private var instance: SyncQueryFactory? = null

        @JvmStatic
        fun getInstance(context: Context): SyncQueryFactory =
            instance ?: synchronized(this) { instance ?: SyncQueryFactory(context).also { instance = it } }

        @JvmStatic
        fun from(context: Context): SyncQueryFactory = getInstance(context)
    }
}
