package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

/** The profile banners of the signed-in user, shared by the activity (badges) and the profile page. */
open class BannerViewModel : ViewModel() {
    protected val banners = MutableLiveData<List<ProfileBanner>>(emptyList())

    fun getBanners(): LiveData<List<ProfileBanner>> = banners
}
