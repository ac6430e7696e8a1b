package app.map

/** A layer of image tiles, offered by one or more tile sources with their zoom ranges. */
class RasterLayer(private val tileSpecs: List<TileSpec>) : MapLayer(LayerType.RASTER) {
    /** A tile source: its URL template and the zoom levels it serves. */
    data class TileSpec(val url: String, val minZoom: Int, val maxZoom: Int)

    fun getTileSpecs(): List<TileSpec> = tileSpecs
}
