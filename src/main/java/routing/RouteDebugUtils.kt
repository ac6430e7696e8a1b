package routing

import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/** Helpers for routes from a routing server in developer mode. */
object RouteDebugUtils {

    /** The features that a routing server adds for debugging, marked by a true "debug" property. */
    @JvmStatic
    fun debugFeatures(route: GeoJsonFeatureCollection): List<GeoJson> =
        route.features.orEmpty().filter { feature ->
            feature.properties?.get("debug").let { it == true || it == "true" }
        }
}
