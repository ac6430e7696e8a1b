/*
 * Hands out the banner LiveData inherited from BannerViewModel as a list of profile banners.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

class ProfileBannersViewModel(application: Application) : BannerViewModel(application) {
    fun banners(): LiveData<List<ProfileBanner>> = getBanners()
}
