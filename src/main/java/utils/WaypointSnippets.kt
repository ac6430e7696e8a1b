package utils

import android.content.Context
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Track

/** Map snippets for the points of a recording: its waypoints and the crossings of a planned route. */
object WaypointSnippets {

    @JvmStatic
    fun fromWaypoints(context: Context, waypoints: List<Track.Waypoint>?): List<OoiSnippet> =
        waypoints.orEmpty().filter { it.point != null }.map { waypoint ->
            OtherSnippet.builder()
                .id(waypoint.id)
                .type(OoiType.OTHER)
                .title(waypoint.title)
                .point(waypoint.point)
                .data(WaypointSnippetData.builder().waypoint(waypoint).build())
                .build()
        }

    /** One snippet per crossing feature, at its point and titled with its "title" or "name" property. */
    @JvmStatic
    fun fromCrossingFeatures(context: Context, features: List<GeoJson>): List<OoiSnippet> =
        features.mapIndexedNotNull { index, feature ->
            val point = feature.point ?: return@mapIndexedNotNull null
            val properties = feature.properties.orEmpty()
            OtherSnippet.builder()
                .id("crossing_$index")
                .type(OoiType.OTHER)
                .title((properties["title"] ?: properties["name"])?.toString())
                .point(point)
                .data(OtherSnippetData.Plain.builder().type(OtherSnippetData.Type.CROSSING).build())
                .build()
        }
}
