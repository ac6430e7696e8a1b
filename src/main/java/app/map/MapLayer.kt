package app.map

/** One layer of a base map variant. */
abstract class MapLayer(val type: LayerType) {
    enum class LayerType { RASTER, VECTOR }
}
