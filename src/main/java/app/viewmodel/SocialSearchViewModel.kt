package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendelix.sdk.objects.search.UserSuggestion

/**
 * Searches community members by name. The SDK has no user search request yet, so every search
 * ends at once with no results.
 */
class SocialSearchViewModel : ViewModel() {
    private val results = MutableLiveData<List<UserSuggestion>?>()
    private val loading = MutableLiveData(false)

    fun results(): LiveData<List<UserSuggestion>?> = results

    fun loading(): LiveData<Boolean> = loading

    fun search(query: String) {
        loading.value = query.isNotBlank()
        results.value = emptyList()
        loading.value = false
    }
}
