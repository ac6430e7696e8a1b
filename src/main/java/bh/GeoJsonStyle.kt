package bh

/** The map style a GeoJSON overlay is drawn with; toString() is the key stored in the features. */
enum class GeoJsonStyle(private val key: String) {
    GEOJSON_SINGLE("single"),
    GEOJSON_TRACKING("tracking"),
    GEOJSON_TRACKING_IMAGE_ICONS("tracking_image_icons");

    override fun toString() = key
}
