package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendelix.sdk.objects.search.UserSuggestion

/**
 * Suggests users for a query. The SDK has no user search request yet, so every search ends at once
 * with no suggestions.
 */
class UserPickerViewModel : ViewModel() {
    private val suggestions = MutableLiveData<List<UserSuggestion>?>()
    private val loading = MutableLiveData(false)

    fun suggestions(): LiveData<List<UserSuggestion>?> = suggestions

    fun isLoading(): LiveData<Boolean> = loading

    fun search(query: String) {
        loading.value = query.isNotBlank()
        suggestions.value = emptyList()
        loading.value = false
    }
}
