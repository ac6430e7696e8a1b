package location

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Device location access and conversions between the location types of Android, the map and the SDK. */
object LocationUtils {

    /** The newest last-known fix over all providers, or null without permission or fix. */
    @JvmStatic
    @SuppressLint("MissingPermission")
    fun lastKnownLocation(context: Context?): Location? {
        if (context == null || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    @JvmStatic
    fun hasGps(context: Context): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

    @JvmStatic
    fun toLatLng(location: Location): LatLng = LatLng(location.latitude, location.longitude)

    @JvmStatic
    fun toLatLng(location: ApiLocation): LatLng = LatLng(location.latitude, location.longitude)

    @JvmStatic
    fun toLocation(location: ApiLocation): Location = Location("").apply {
        latitude = location.latitude
        longitude = location.longitude
    }

    @JvmStatic
    fun toGeoPoint(latLng: LatLng): ApiLocation = ApiLocation.builder().latitude(latLng.latitude).longitude(latLng.longitude).build()

    /** The nautical time zone of the point ("GMT+01:00"), from its longitude; null without point. */
    @JvmStatic
    fun getTimezone(point: ApiLocation?): String? {
        point ?: return null
        val hours = (point.longitude / 15.0).roundToInt()
        return String.format(Locale.ROOT, "GMT%s%02d:00", if (hours < 0) "-" else "+", abs(hours))
    }
}
