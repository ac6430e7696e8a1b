package app.tracking

import android.location.Location
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.extensions.findCategory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull

/** The track being recorded, shared by the recorder screens. */
object IxvaVio {
    enum class State { IDLE, STARTED, PAUSED, STOPPED }

    /** Hears the recorder: state changes, new fixes, collected data and speed threshold crossings. */
    interface Listener {
        fun onStateChanged(previous: State, current: State)
        fun onLocationsUpdated(locations: List<Location>)
        fun onDataUpdated(data: DataCollectorBundle)
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
    }

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<Listener>()
    private val track = MutableStateFlow<Track?>(null)
    private val trackTree = MutableStateFlow<CategoryTree?>(null)

    /** [listener] hears the recorder until it is removed. */
    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Hands a recorder event to every registered listener. */
    @JvmStatic
    fun notifyListeners(event: (Listener) -> Unit) = listeners.forEach(event)

    /** The recorded track changed (null when recording ended). */
    @JvmStatic
    fun onTrackUpdated(newTrack: Track?) {
        track.value = newTrack
    }

    internal fun onTrackTreeLoaded(tree: CategoryTree) {
        trackTree.value = tree
    }

    /** The category of the recorded track within the track category tree; the whole tree while it has none. */
    @JvmStatic
    fun categoryTreeFlow(): Flow<CategoryTree> =
        combine(track, trackTree) { t, tree -> t?.category?.id?.let { tree?.findCategory(it) } ?: tree }.filterNotNull()
}
