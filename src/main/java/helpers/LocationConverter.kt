package helpers

import android.location.Location
import com.zendelix.sdk.objects.ApiLocation

object LocationConverter {
    /** The SDK location of an Android fix, with altitude when the fix has one. */
    @JvmStatic
    fun toApiLocation(location: Location): ApiLocation = ApiLocation.builder()
        .latitude(location.latitude)
        .longitude(location.longitude)
        .apply { if (location.hasAltitude()) altitude(location.altitude) }
        .build()
}
