package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import overlay.SnippetOverlays

/**
 * What a map screen shows on top of the map: the selected snippet, markers and tracks drawn by
 * the screen, and where the camera should go.
 */
class MapViewModel : ViewModel() {
    enum class LoadingState { IDLE, BUSY, ERROR }

    /** Where the camera should go: [point], as map position [position]; [useOrientation] keeps the bearing. */
    class Target(private val position: LatLng, private val point: ApiLocation, val useOrientation: Boolean, val fetchData: Boolean) {
        fun position(): LatLng = position
        fun point(): ApiLocation = point
    }

    /** One state of the drawn content: snippet markers, track segments and the selected snippet's marker. */
    class MapData(private val snippets: Map<OoiSnippet, Any?>, private val segments: Map<Any?, List<Any?>>, private val details: Map<OoiSnippet, Any?>) {
        fun snippets(): Map<OoiSnippet, Any?> = snippets
        fun segments(): Map<Any?, List<Any?>> = segments
        fun details(): Map<OoiSnippet, Any?> = details
    }

    private var markers: Map<OoiSnippet, Any?> = emptyMap()
    private var tracks: Map<Any?, List<Any?>> = emptyMap()
    private var selected: OoiSnippet? = null

    val events: LiveData<MapData?> = MutableLiveData()
    /** Overlays the map interaction built for the current data; set by the map screen. */
    val overlays: LiveData<SnippetOverlays?> = MutableLiveData()
    val target: LiveData<Target?> = MutableLiveData()

    /** Lets callers write `mapViewModel()` for the view model itself. */
    operator fun invoke(): MapViewModel = this

    fun selected(): OoiSnippet? = selected

    /** The snippets that have markers on the map. */
    fun snippets(): List<OoiSnippet> = markers.keys.toList()

    fun selectSnippet(snippet: OoiSnippet) {
        selected = snippet
        publish()
    }

    fun clearSelection() {
        selected = null
        publish()
    }

    /** Drops the selection and the camera target. */
    fun clear() {
        (target as MutableLiveData).value = null
        clearSelection()
    }

    fun setMarkers(markers: Map<OoiSnippet, Any?>) {
        this.markers = markers
        publish()
    }

    fun setTracks(tracks: Map<*, List<*>>) {
        this.tracks = tracks.mapValues { it.value.toList() }
        publish()
    }

    fun clearTrack() {
        tracks = emptyMap()
        markers = emptyMap()
        publish()
    }

    /** Moves the camera to [position]; [fetchData] asks the screen to load the content there. */
    fun setCenter(position: ApiLocation, useOrientation: Boolean = false, fetchData: Boolean) {
        (target as MutableLiveData).value =
            Target(LatLng(position.latitude, position.longitude), position, useOrientation, fetchData)
    }

    private fun publish() {
        val selection = selected
        val data = MapData(markers, tracks, if (selection != null) mapOf(selection to markers[selection]) else emptyMap())
        (events as MutableLiveData).value = data
    }
}
