package conversion

import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox

object BoundsConverter {
    @JvmStatic
    fun toBoundingBox(bounds: LatLngBounds): BoundingBox = BoundingBox.builder()
        .southWest(ApiLocation.builder().latitude(bounds.latitudeSouth).longitude(bounds.longitudeWest).build())
        .northEast(ApiLocation.builder().latitude(bounds.latitudeNorth).longitude(bounds.longitudeEast).build())
        .build()
}
