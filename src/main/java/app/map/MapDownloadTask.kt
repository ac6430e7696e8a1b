package app.map

import android.content.Context
import com.zendelix.sdk.objects.project.map.BaseMap

/**
 * The base maps of the project for one user. A map or style naming a pro feature is unlocked for
 * pro users; one naming a paid feature stays locked (nothing can be bought here).
 */
class MapDownloadTask(val baseMaps: List<BaseMap>, private val isPro: Boolean) {
    fun isUnlocked(proFeature: String?, payFeature: String? = null): Boolean =
        payFeature.isNullOrBlank() && (proFeature.isNullOrBlank() || isPro)

    fun findBaseMap(name: String): BaseMap? = baseMaps.find { it.name == name }

    /** The base map, style and overlays the user selected (see [MapLayerPreferences]), null without maps. */
    fun getMapSettings(context: Context): MapSettings? {
        val preferences = MapLayerPreferences.create(context)
        val baseMap = preferences.resolveBaseMap(this) ?: return null
        val style = preferences.resolveBaseMapStyle(this)
        return MapSettings(baseMap, style, preferences.getActiveOverlays(this, baseMap, style))
    }
}
