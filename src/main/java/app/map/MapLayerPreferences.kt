/*
 * Stores the user's map choice in a private SharedPreferences file and resolves it against the
 * base maps and styles that MapDownloadTask offers and has unlocked. The stored choice is a base
 * map name, one style variant per base map, and two sets of overlay names. Resolution falls back
 * from the saved entry to the preselected unlocked entry, then to the first unlocked one. Toggling
 * an overlay resolves the base map and style, reads the active overlays, then writes both name
 * sets back whole. The companion helpers open the same file by name, so listeners see writes from
 * any instance.
 */
package app.map

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle

class MapLayerPreferences(context: Context) {

    /**
     * This file name must match the one in the companion helpers, or listeners would watch a
     * different file.
     */
    private val preferences = context.getSharedPreferences("MAP_LAYER_PREFERENCES", Context.MODE_PRIVATE)

    companion object {
        @JvmStatic
        fun create(context: Context): MapLayerPreferences {
            return MapLayerPreferences(context)
        }

        // SharedPreferences keeps registered listeners only weakly, so the caller must hold its
        // own reference for callbacks to keep arriving.
        @JvmStatic
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener?
        ) {
            context.getSharedPreferences("MAP_LAYER_PREFERENCES", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener?
        ) {
            context.getSharedPreferences("MAP_LAYER_PREFERENCES", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    /**
     * A saved name that is missing or now locked is skipped but not overwritten. It is used again
     * once it becomes unlocked. The result is null only when no base map is unlocked.
     */
    fun resolveBaseMap(userMaps: MapDownloadTask): BaseMap? {
        val savedBaseMapName = preferences.getString("base_map", null)
        return savedBaseMapName
            ?.let { name ->
                userMaps.baseMaps.find { it.name == name && userMaps.isUnlocked(it.proFeature, it.payFeature) }
            }
            ?: userMaps.baseMaps.find { it.isPreselected && userMaps.isUnlocked(it.proFeature, it.payFeature) }
            ?: userMaps.baseMaps.find { userMaps.isUnlocked(it.proFeature, it.payFeature) }
    }

    /**
     * The variant key is per base map, so switching maps restores each map's own style. Styles
     * check only proFeature, while base maps also check payFeature.
     */
    fun resolveBaseMapStyle(userMaps: MapDownloadTask): BaseMapStyle? {
        val baseMap = resolveBaseMap(userMaps) ?: return null
        val savedStyleVariant = preferences.getString(baseMapVariantKey(baseMap), null)
        return savedStyleVariant
            ?.let { styleName ->
                baseMap.styles.find { it.styleName.mRawValue == styleName && userMaps.isUnlocked(it.proFeature) }
            }
            ?: baseMap.styles.find { it.isPreselected && userMaps.isUnlocked(it.proFeature) }
            ?: baseMap.styles.find { userMaps.isUnlocked(it.proFeature) }
    }

    /**
     * A set that was never saved reads as null, which means the overlays that are default-active
     * on the given style are used. A saved set, even an empty one, replaces those defaults.
     * Base-map overlays come first in the result, then style-specific ones. Example: with nothing
     * saved and style S, the result is every unlocked overlay that is default-active on S.
     */
    fun getActiveOverlays(
        userMaps: MapDownloadTask,
        selectedBaseMap: BaseMap,
        selectedBaseMapStyle: BaseMapStyle?
    ): List<BaseMapOverlay> {
        val selectedOverlayNames =
            preferences.getStringSet("selected_map_overlay_names", null)
        val selectedAdditionalOverlayNames =
            preferences.getStringSet("selected_map_additional_overlay_names", null)
        val result: MutableList<BaseMapOverlay> = arrayListOf()

        selectedBaseMap.overlays
            .filter {
                userMaps.isUnlocked(it.proFeature) &&
                    ((selectedOverlayNames != null && it.overlayName.mRawValue in selectedOverlayNames) ||
                        (selectedOverlayNames == null && selectedBaseMapStyle != null &&
                            it.isDefaultActiveOnMapStyle(selectedBaseMapStyle.styleName)) ||
                        (selectedAdditionalOverlayNames != null && it.overlayName.mRawValue in selectedAdditionalOverlayNames) ||
                        (selectedAdditionalOverlayNames == null && selectedBaseMapStyle != null &&
                            it.isDefaultActiveOnMapStyle(selectedBaseMapStyle.styleName)))
            }.let(result::addAll)

        (selectedBaseMapStyle?.specificOverlays ?: emptyList())
            .filter {
                // When the style is null this list is empty, so the non-null assertions below run
                // only when a style is present.
                userMaps.isUnlocked(it.proFeature) &&
                    ((selectedOverlayNames != null && it.overlayName.mRawValue in selectedOverlayNames) ||
                        (selectedOverlayNames == null && it.isDefaultActiveOnMapStyle(selectedBaseMapStyle!!.styleName)) ||
                        (selectedAdditionalOverlayNames != null && it.overlayName.mRawValue in selectedAdditionalOverlayNames) ||
                        (selectedAdditionalOverlayNames == null && it.isDefaultActiveOnMapStyle(selectedBaseMapStyle!!.styleName)))
            }
            .let(result::addAll)

        return result
    }

    fun setOverlayEnabled(
        userMaps: MapDownloadTask,
        overlayName: BaseMapOverlay.Name,
        enabled: Boolean
    ): Boolean {
        // Returns false without writing anything when no base map resolves.
        val selectedBaseMap = resolveBaseMap(userMaps) ?: return false
        return setOverlayEnabled(userMaps, selectedBaseMap, overlayName, enabled)
    }

    private fun setOverlayEnabled(
        userMaps: MapDownloadTask,
        baseMap: BaseMap,
        overlayName: BaseMapOverlay.Name,
        enabled: Boolean
    ): Boolean {
        // Returns false when the base map lacks the overlay or the resolved style does not offer
        // it. Otherwise it returns true even if the overlay was already in the requested state.
        val overlay = baseMap.getOverlayWithName(overlayName) ?: return false
        val selectedBaseMapStyle = resolveBaseMapStyle(userMaps)
        if (selectedBaseMapStyle != null && !overlay.isAvailableOnMapStyle(selectedBaseMapStyle.styleName)) {
            return false
        }

        // While nothing is saved, this list holds the defaults, so the first toggle writes those
        // defaults into both stored sets.
        val currentOverlays = getActiveOverlays(userMaps, baseMap, selectedBaseMapStyle).toMutableList()
        val isAlreadyEnabled = currentOverlays.any { it.overlayName === overlayName }

        when {
            // The full list is passed so that both stored sets are rewritten, not just the changed
            // entry.
            enabled && !isAlreadyEnabled -> saveOverlays(currentOverlays + overlay)
            !enabled && isAlreadyEnabled -> saveOverlays(
                currentOverlays.filter { it.overlayName !== overlayName }
            )
        }

        return true
    }

    fun selectBaseMap(
        userMaps: MapDownloadTask,
        baseMapName: String,
        baseMapStyleName: BaseMapStyle.Name?
    ): Boolean {
        // An unknown map or style name returns false before any write, so no partial selection is
        // saved.
        val baseMap = userMaps.findBaseMap(baseMapName)
        if (baseMap == null) {
            return false
        }

        if (baseMapStyleName != null) {
            val style = baseMap.getStyleWithName(baseMapStyleName)
            if (style == null) {
                return false
            }

            saveBaseMap(baseMap)
            saveBaseMapStyle(baseMap, style)
            return true
        }

        // With no style name, only the map is saved, and any variant stored earlier for it stays
        // in effect.
        saveBaseMap(baseMap)
        return true
    }

    fun clearSelections() {
        // This also removes every map's style variant and both overlay sets, so resolution returns
        // to preselected and default-active entries.
        preferences.edit().clear().apply()
    }

    fun saveBaseMap(baseMap: BaseMap) {
        // Nothing is checked here. A locked map saved here is skipped later by resolveBaseMap.
        preferences.edit().putString("base_map", baseMap.name).apply()
    }

    fun saveBaseMapStyle(
        baseMap: BaseMap,
        baseMapStyle: BaseMapStyle?
    ) {
        // Putting a null value removes the key, so a null style makes resolution fall back to the
        // preselected style.
        preferences.edit().putString(baseMapVariantKey(baseMap), baseMapStyle?.styleName?.mRawValue).apply()
    }

    fun saveOverlays(overlays: Collection<BaseMapOverlay>) {
        // Activity and weather overlays
        val filteredOverlays = overlays
            .filter { it.isActivity || it.isWeather }
        // All other overlays are stored separately
        val additionalOverlays = overlays
            .filter { !it.isActivity && !it.isWeather }
        // Both sets are always written, even when empty, which turns off the default-active
        // fallback in getActiveOverlays.
        preferences.edit()
            .putStringSet("selected_map_overlay_names", filteredOverlays.map { it.overlayName.mRawValue }.toSet())
            .apply()

        preferences.edit()
            .putStringSet("selected_map_additional_overlay_names", additionalOverlays.map { it.overlayName.mRawValue }.toSet())
            .apply()
    }

    @VisibleForTesting
    fun baseMapVariantKey(baseMap: BaseMap): String {
        // A base map named A is stored under base_map_variant_A.
        return "base_map_variant_${baseMap.name}"
    }
}
