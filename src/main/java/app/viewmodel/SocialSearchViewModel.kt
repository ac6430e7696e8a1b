package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.search.UserSuggestion

/**
 * Searches community members by name through the SDK. Only the answer of the latest query is
 * published; a failed search publishes null.
 */
open class SocialSearchViewModel(application: Application) : AndroidViewModel(application) {
    private val results = MutableLiveData<List<UserSuggestion>?>()
    private val loading = MutableLiveData(false)
    private var latest: String? = null

    fun results(): LiveData<List<UserSuggestion>?> = results

    fun loading(): LiveData<Boolean> = loading

    fun search(query: String) {
        latest = query
        loading.value = true
        OAX(getApplication()).community().social().searchUsers(query).async { found ->
            if (query != latest) return@async
            results.value = found
            loading.value = false
        }
    }
}
