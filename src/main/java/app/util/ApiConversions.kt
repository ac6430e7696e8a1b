package app.util

import android.location.Location
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import helpers.LocationConverter

/** This fix as an SDK location. */
fun Location.toApiLocation(): ApiLocation = LocationConverter.toApiLocation(this)

/** A reference to this snippet (id, type, title and point) as the API stores it in other content. */
fun OoiSnippet.toContentReference(): RelatedOoi =
    RelatedOoi.builder().id(id).type(type).title(title).point(point).build()

/**
 * How close, in metres, one must come to this snippet to have visited it: places count within
 * 50 m, routes and areas within 150 m of their point.
 */
fun OoiSnippet.boundingBoxPadding(): Double = when (type) {
    OoiType.TOUR, OoiType.TRACK, OoiType.REGION -> 150.0
    else -> 50.0
}
