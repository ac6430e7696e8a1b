package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.settings.AppSettings
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User

/** The profile page: the signed-in user, the state of the sync and the user's own content. */
class MyPageViewModel(application: Application) : AndroidViewModel(application) {
    private val repositories get() = RepositoryManager.instance(getApplication())
    private val forYouAnswer = MutableLiveData<ForYouAnswer>()

    fun user(): LiveData<User> = AppSettings.getInstance(getApplication())

    fun syncStatus(): LiveData<SyncStatus> = repositories.syncManager.syncStatusLiveData

    /** The personal recommendations; published once the server answered. */
    fun forYouAnswer(): LiveData<ForYouAnswer> = forYouAnswer

    /** The object with [id] from the user's local repositories; nothing is published when none holds it. */
    fun ooi(id: String): LiveData<OoiDetailed> {
        val data = MutableLiveData<OoiDetailed>()
        BaseRequest.of { repositories.repositories().firstNotNullOfOrNull { it.load(id).sync() as? OoiDetailed } }
            .async { found -> if (found != null) data.value = found }
        return data
    }

    /** Syncs the user's content and profile with the server. */
    fun refresh() = repositories.requestCommunitySync()
}
