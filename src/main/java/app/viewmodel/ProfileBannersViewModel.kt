package app.viewmodel

import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

class ProfileBannersViewModel : BannerViewModel() {
    fun banners(): LiveData<List<ProfileBanner>> = getBanners()
}
