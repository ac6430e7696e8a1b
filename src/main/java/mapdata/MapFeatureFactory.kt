package mapdata

import android.content.Context
import app.ixvavio.segmentToGeoJson
import app.ixvavio.tourPathToGeoJson
import bh.GeoJsonStyle
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * Builds the GeoJSON features the map draws for a recording: markers for images and snippets,
 * lines for the track, route segments, the planned route and the beeline to it. The "style"
 * property names the map style that draws a feature.
 */
object MapFeatureFactory {
    private const val STYLE = "style"
    private val json = JsonNodeFactory.instance

    private fun position(location: ApiLocation): JsonNode =
        json.arrayNode().add(location.longitude).add(location.latitude)

    private fun feature(geometry: GeoJson, properties: Map<String, Any?>): GeoJson =
        GeoJson.builder().type(GeoJson.Type.FEATURE).geometry(geometry).properties(properties.filterValues { it != null }.mapValues { it.value!! }).build()

    private fun point(location: ApiLocation) = GeoJson.builder().type(GeoJson.Type.POINT).coordinates(position(location)).build()

    private fun styled(features: List<GeoJson>?, vararg properties: Pair<String, Any?>): List<GeoJson> =
        features.orEmpty().map { f -> properties.fold(f.newBuilder()) { b, (k, v) -> if (v != null) b.addProperty(k, v) else b }.build() }

    @JvmStatic
    fun createImageMarker(context: Context, image: OoiSnippet, style: GeoJsonStyle): GeoJson? =
        image.point?.let { feature(point(it), mapOf("id" to image.id, "imageId" to image.primaryImage?.id, STYLE to style.toString())) }

    @JvmStatic
    fun createSnippetMarker(context: Context, snippet: OoiSnippet): GeoJson? =
        snippet.point?.let { feature(point(it), mapOf("id" to snippet.id, "title" to snippet.title, "type" to snippet.type?.toString())) }

    /** The recorded path, one feature per line; null while the track has no path. */
    @JvmStatic
    fun createTrack(context: Context, track: Track, style: GeoJsonStyle): List<GeoJson>? =
        track.path?.tourPathToGeoJson()?.features?.let { styled(it, STYLE to style.toString(), "id" to track.id) }

    @JvmStatic
    fun createSegment(context: Context, segment: Segment, color: String, style: GeoJsonStyle): List<GeoJson>? =
        segment.segmentToGeoJson().features?.let { styled(it, STYLE to style.toString(), "color" to color) }

    /** The planned route the recording follows. */
    @JvmStatic
    fun createTemplate(template: GeoJsonFeatureCollection): List<GeoJson> =
        styled(template.features, STYLE to "template")

    /** The straight line from the raw to the matched position; drawn differently when on the route. */
    @JvmStatic
    fun createBeeline(from: ApiLocation, to: ApiLocation, onRoute: Boolean): List<GeoJson> {
        val line = GeoJson.builder().type(GeoJson.Type.LINE_STRING)
            .coordinates(json.arrayNode().add(position(from)).add(position(to))).build()
        return listOf(feature(line, mapOf(STYLE to "beeline", "onRoute" to onRoute)))
    }
}
