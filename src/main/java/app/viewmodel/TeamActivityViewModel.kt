package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

/**
 * The team activities of the signed-in user and the recommended ones, loaded through the SDK.
 * A failed load publishes null in [failed] and leaves the lists as they were.
 */
class TeamActivityViewModel(application: Application) : AndroidViewModel(application) {
    private val teamActivities = MutableLiveData<List<TeamActivity>?>()
    private val recommended = MutableLiveData<List<OoiSnippet>?>()
    private val failed = MutableLiveData(false)
    private var loaded = false

    fun teamActivities(): LiveData<List<TeamActivity>?> = teamActivities.also { if (!loaded) reload() }

    fun recommended(): LiveData<List<OoiSnippet>?> = recommended.also { if (!loaded) reload() }

    /** True after a load failed, false again when a load starts. */
    fun failed(): LiveData<Boolean> = failed

    fun reload() {
        loaded = true
        failed.value = false
        val social = OAX(getApplication()).community().social()
        social.loadTeamActivities().async { it?.let { teamActivities.value = it } ?: run { failed.value = true } }
        social.loadRecommendedTeamActivities().async { it?.let { recommended.value = it } ?: run { failed.value = true } }
    }

    fun refresh() {
        RepositoryManager.instance(getApplication()).requestCommunitySync()
        reload()
    }
}
