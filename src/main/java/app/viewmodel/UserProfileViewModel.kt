package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A user's profile. The signed-in user's profile comes from the local profile repository, which
 * the community sync keeps current; other users' profiles come from the backend through the SDK.
 * null is published when the profile is not available.
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val repositories get() = RepositoryManager.instance(getApplication())
    private val user = MutableLiveData<User?>()
    private var userId: String? = null

    fun loadUser(id: String): LiveData<User?> {
        userId = id
        reload()
        return user
    }

    /** Reads the profile again from the local repository or the backend. */
    fun reload() {
        val id = userId ?: return
        if (!repositories.userProfile.isLocalUser(id) && id != UserProfileRepository.userProfileDefaultLocalId()) {
            OAX(getApplication()).community().social().loadUser(id).async { if (id == userId) user.value = it }
            return
        }
        // The stored own profile, under the id it was asked for: the local id opens it as the own profile.
        repositories.userProfile.load(UserProfileRepository.userProfileDefaultLocalId()).async { user.value = it?.newBuilder()?.id(id)?.build() }
    }

    /** Syncs the profile with the server, then reads it again. */
    fun refresh() {
        repositories.requestCommunitySync()
        reload()
    }
}
