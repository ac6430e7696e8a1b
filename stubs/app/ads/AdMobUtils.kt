/*
 * STAND-IN: replaces the ad setup (Google AdMob). There is no ad service here, so no ad is ever
 * loaded and every ad slot stays hidden, for pro and free users alike.
 */
package ads

import android.content.Context
import android.view.View
import com.zendelix.showcase.framework.views.AdMobView

object AdMobUtils {
    /** Pro users never see ads; without an ad service nobody else does either. */
    @JvmStatic
    fun setupAds(context: Context?, isProUser: Boolean, views: List<AdMobView>) =
        views.forEach { it.visibility = View.GONE }
}
