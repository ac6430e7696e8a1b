package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.settings.AppSettings
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

/**
 * The profile banners of the signed-in user, shared by the activity (badges) and the profile page.
 * They are loaded from the backend through the SDK whenever the signed-in user changes; none without a user.
 */
open class BannerViewModel(application: Application) : AndroidViewModel(application) {
    protected val banners = MediatorLiveData<List<ProfileBanner>>(emptyList())

    init {
        banners.addSource(AppSettings.getInstance(application)) { user ->
            if (user == null) banners.value = emptyList()
            else OAX(application).community().user().banners().async { banners.value = it.orEmpty() }
        }
    }

    fun getBanners(): LiveData<List<ProfileBanner>> = banners
}
