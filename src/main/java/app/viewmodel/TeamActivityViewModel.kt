package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

/**
 * The team activities of the signed-in user and the recommended ones. The SDK has no team
 * activity request yet, so both lists are published empty after each load; the community sync is
 * still requested on refresh so synced content reaches the user.
 */
class TeamActivityViewModel(application: Application) : AndroidViewModel(application) {
    private val teamActivities = MutableLiveData<List<TeamActivity>?>()
    private val recommended = MutableLiveData<List<OoiSnippet>?>()

    fun teamActivities(): LiveData<List<TeamActivity>?> = teamActivities.also { if (it.value == null) reload() }

    fun recommended(): LiveData<List<OoiSnippet>?> = recommended.also { if (it.value == null) reload() }

    fun reload() {
        teamActivities.value = emptyList()
        recommended.value = emptyList()
    }

    fun refresh() {
        RepositoryManager.instance(getApplication()).requestCommunitySync()
        reload()
    }
}
