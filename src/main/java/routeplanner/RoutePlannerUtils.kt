package routeplanner

import android.app.Application
import android.content.Context
import app.map.MapLayerPreferences
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import se.MapSettingsManager

/** Preparations before the route planner opens on the map. */
object RoutePlannerUtils {
    private val ROUTE_NETWORKS = setOf(BaseMapOverlay.Name.HIKING, BaseMapOverlay.Name.CYCLING, BaseMapOverlay.Name.MOUNTAINBIKE)

    /** Routes are planned along a route network: without one shown, the hiking network is switched on. */
    @JvmStatic
    fun prepareMapRoutesIfRequired(context: Context?) {
        val app = context?.applicationContext as? Application ?: return
        val userMaps = MapSettingsManager.getInstance(app).value ?: return
        val preferences = MapLayerPreferences.create(app)
        val baseMap = preferences.resolveBaseMap(userMaps) ?: return
        val active = preferences.getActiveOverlays(userMaps, baseMap, preferences.resolveBaseMapStyle(userMaps))
        if (active.none { it.overlayName in ROUTE_NETWORKS })
            preferences.setOverlayEnabled(userMaps, BaseMapOverlay.Name.HIKING, true)
    }
}
