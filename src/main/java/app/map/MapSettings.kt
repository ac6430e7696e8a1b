package app.map

import android.content.Context
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle

/** The map the user sees: base map, its selected style variant and the active overlays. */
class MapSettings(val baseMap: BaseMap, private val mapStyle: BaseMapStyle?, private val overlays: List<BaseMapOverlay>) {
    fun getStyle() = mapStyle?.styleName

    fun baseMap(): BaseMap = baseMap

    /** The name of the selected style, null when none is selected. */
    fun styleName(): BaseMapStyle.Name? = mapStyle?.styleName

    fun getOverlays(): List<BaseMapOverlay> = overlays

    /** Dark styles (night, dark, satellite imagery) need light controls on top of them. */
    fun isDark(context: Context): Boolean {
        val name = mapStyle?.styleName?.mRawValue?.lowercase() ?: return false
        return DARK_STYLES.any { name.contains(it) }
    }

    private companion object {
        val DARK_STYLES = listOf("dark", "night", "satellite", "aerial")
    }
}
