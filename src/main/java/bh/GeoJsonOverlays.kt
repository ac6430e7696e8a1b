/*
 * Two helpers for map overlays: one wraps a single line through the given points in a GeoJSON
 * feature collection, the other draws a round position marker bitmap.
 */
package bh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/** A collection with one line through [locations], carrying [title] and [style] as properties. */
fun buildGeoJsonFeatureCollection(locations: List<ApiLocation>, title: String, style: GeoJsonStyle): GeoJsonFeatureCollection {
    val json = JsonNodeFactory.instance
    // GeoJSON positions are [longitude, latitude], so longitude goes first; an empty list gives a
    // line without coordinates.
    val coordinates = json.arrayNode().apply { locations.forEach { add(json.arrayNode().add(it.longitude).add(it.latitude)) } }
    val line = GeoJson.builder().type(GeoJson.Type.LINE_STRING).coordinates(coordinates).build()
    val feature = GeoJson.builder().type(GeoJson.Type.FEATURE).geometry(line)
        .addProperty("title", title).addProperty("style", style.toString()).build()
    return GeoJsonFeatureCollection.builder().type(GeoJson.Type.FEATURE_COLLECTION).features(listOf(feature)).build()
}

/** The round position marker: a dot in the app bar colour with a white ring, 20 dp wide. */
fun markerBitmap(context: Context): Bitmap {
    // 20 dp in pixels, truncated; e.g. density 2.625 gives 52.
    val size = (20 * context.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Radius is half the side; at 52 px, r = 26 and the inner dot 18.2, leaving a 7.8 px white
    // ring.
    val r = size / 2f
    paint.color = ContextCompat.getColor(context, R.color.oa_white)
    canvas.drawCircle(r, r, r, paint)
    paint.color = ContextCompat.getColor(context, R.color.customer_colors__app_bar)
    canvas.drawCircle(r, r, r * 0.7f, paint)
    return bitmap
}
