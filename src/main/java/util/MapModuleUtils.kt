package util

import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData

/** Added to a live activity and not being removed. */
fun isFragmentAlive(fragment: Fragment): Boolean {
    val activity = fragment.activity
    return fragment.isAdded && !fragment.isRemoving && activity != null && !activity.isFinishing && !activity.isDestroyed
}

fun latLngToApiLocation(latLng: LatLng): ApiLocation = ApiLocation.builder()
    .latitude(latLng.latitude)
    .longitude(latLng.longitude)
    .build()

fun locationToApiLocation(location: Location): ApiLocation = ApiLocation.builder()
    .latitude(location.latitude)
    .longitude(location.longitude)
    .apply { if (location.hasAltitude()) altitude(location.altitude) }
    .build()

fun boundsToBoundingBox(bounds: LatLngBounds): BoundingBox = BoundingBox.builder()
    .points(listOf(latLngToApiLocation(bounds.southWest), latLngToApiLocation(bounds.northEast)))
    .build()

/** True for an "other" snippet carrying data of [type], e.g. a buddy beacon. */
fun hasSnippetData(snippet: OoiSnippet, type: OtherSnippetData.Type): Boolean =
    (snippet as? OtherSnippet)?.data?.type === type

/**
 * Observes [liveData] while [owner] is active and hands on only the last value of a burst: a
 * value is delivered once no newer one arrived for [delayMillis].
 */
fun <T> observeDebounced(liveData: LiveData<T>, owner: LifecycleOwner, delayMillis: Long, onValue: (T) -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    var pending: Runnable? = null
    liveData.observe(owner) { value ->
        pending?.let { handler.removeCallbacks(it) }
        pending = Runnable { if (owner.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) onValue(value) }
            .also { handler.postDelayed(it, delayMillis) }
    }
}
