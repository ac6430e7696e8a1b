package app.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.search.UserSuggestion

/** Suggests users for a query: the people search under the names the user picker reads. */
class UserPickerViewModel(application: Application) : SocialSearchViewModel(application) {

    fun suggestions(): LiveData<List<UserSuggestion>?> = results()

    fun isLoading(): LiveData<Boolean> = loading()
}
