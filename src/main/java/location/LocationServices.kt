package location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The app-wide location pipeline: [LocationUpdater] receives fixes from the system, [LocationCache]
 * keeps the newest one (also across restarts) and [LocationRepository] publishes it. All three wait
 * for the location permission and start on [onLocationPermissionGranted].
 */
class LocationUpdater private constructor(private val context: Context) {
    private var listening = false

    @SuppressLint("MissingPermission")
    fun onLocationPermissionGranted() {
        if (listening) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val listener = LocationListener { fix ->
            LocationCache.getInstance(context).update(fix)
            LocationRepository.getInstance(context).publish(fix)
        }
        // The passive provider only forwards fixes other requests produce, so it costs no battery.
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 30_000L, 50f, listener, Looper.getMainLooper())
        listening = true
    }

    companion object {
        @Volatile private var instance: LocationUpdater? = null

        @JvmStatic
        fun getInstance(context: Context): LocationUpdater =
            instance ?: synchronized(this) { instance ?: LocationUpdater(context.applicationContext).also { instance = it } }
    }
}

class LocationCache private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("location_cache", Context.MODE_PRIVATE)
    private val appContext = context

    /** The newest known fix: in memory, else the one stored by an earlier run. */
    var last: Location? = null
        get() = field ?: prefs.takeIf { it.contains("lat") }?.let {
            Location("cache").apply {
                latitude = it.getFloat("lat", 0f).toDouble()
                longitude = it.getFloat("lng", 0f).toDouble()
                time = it.getLong("time", 0L)
            }
        }
        private set

    fun update(fix: Location) {
        if ((last?.time ?: 0L) > fix.time) return
        last = fix
        prefs.edit().putFloat("lat", fix.latitude.toFloat()).putFloat("lng", fix.longitude.toFloat()).putLong("time", fix.time).apply()
    }

    fun onLocationPermissionGranted() {
        LocationUtils.lastKnownLocation(appContext)?.let { update(it) }
    }

    companion object {
        @Volatile private var instance: LocationCache? = null

        @JvmStatic
        fun getInstance(context: Context): LocationCache =
            instance ?: synchronized(this) { instance ?: LocationCache(context.applicationContext).also { instance = it } }
    }
}

class LocationRepository private constructor(private val context: Context) {
    private val current = MutableLiveData<Location?>()

    /** The current position; empty until the permission is granted and a fix is known. */
    val location: LiveData<Location?> get() = current

    fun publish(fix: Location) = current.postValue(fix)

    fun onLocationPermissionGranted() {
        LocationCache.getInstance(context).last?.let { publish(it) }
    }

    companion object {
        @Volatile private var instance: LocationRepository? = null

        @JvmStatic
        fun getInstance(context: Context): LocationRepository =
            instance ?: synchronized(this) { instance ?: LocationRepository(context.applicationContext).also { instance = it } }
    }
}
