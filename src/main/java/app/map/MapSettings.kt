package app.map

import android.content.Context
import androidx.core.content.ContextCompat
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import re.LayerFilter

/** The map the user sees: base map, its selected style variant and the active overlays. */
class MapSettings(val baseMap: BaseMap, private val mapStyle: BaseMapStyle?, private val overlays: List<BaseMapOverlay>) {
    fun getStyle() = mapStyle?.styleName

    fun baseMap(): BaseMap = baseMap

    /** The name of the selected style, null when none is selected. */
    fun styleName(): BaseMapStyle.Name? = mapStyle?.styleName

    fun getOverlays(): List<BaseMapOverlay> = overlays

    /** The activity overlays the base map offers on this style, one to pick at a time; null without any. */
    fun layerFilter(context: Context): LayerFilter? {
        val offered = baseMap.overlays.filter { it.isActivity && it.isAvailableOnMapStyle(getStyle()) }
        if (offered.isEmpty()) return null
        val color = ContextCompat.getColor(context, com.zendelix.navigation.R.color.customer_colors__group_b)
        val options = offered.map { LayerFilter.Option(it.overlayName.mRawValue, it.overlayName.mRawValue, R.drawable.ic_map, color) }
        return LayerFilter(LayerFilter.Group(options, R.drawable.ic_map, offered.indexOfFirst { it in overlays }))
    }

    /** Dark styles (night, dark, satellite imagery) need light controls on top of them. */
    fun isDark(context: Context): Boolean {
        val name = mapStyle?.styleName?.mRawValue?.lowercase() ?: return false
        return DARK_STYLES.any { name.contains(it) }
    }

    private companion object {
        val DARK_STYLES = listOf("dark", "night", "satellite", "aerial")
    }
}
