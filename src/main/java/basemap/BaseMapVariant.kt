package basemap

import app.map.MapLayer

/**
 * One selectable base map: its identifier, its layers and whether its tiles may be saved for
 * offline use.
 */
class BaseMapVariant(val id: String, val isOfflineCapable: Boolean, private val layers: List<MapLayer>) {
    fun getLayers(): List<MapLayer> = layers
}
