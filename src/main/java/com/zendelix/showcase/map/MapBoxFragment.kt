package com.zendelix.showcase.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import android.content.SharedPreferences
import app.map.ElevationUnitStyler
import app.map.MapLayerPreferences
import app.map.MapSettings
import app.map.MapStyleColorPatcher
import app.units.UnitSystem
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import app.offline.OfflineModeManager
import basemap.BaseMapVariant
import app.map.MapStyleOption
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import mapview.TrackingMode
import overlay.SnippetOverlays
import re.CameraBearing
import rg.LocationButton
import se.MapSettingsManager
import util.boundsToBoundingBox
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

/**
 * The map: keeps the camera, style, markers, overlays and tracking mode that callers set through
 * its [MapController] and reports changes to the parent ([MapBoxListener], [MapBoxOverlayListener]).
 * Locations come from Android's LocationManager. The drawing surface is a stand-in
 * ([MapSurfaceView]) because the native renderer cannot run here.
 */
class MapBoxFragment : Fragment() {

    /** Map interactions, reported to the parent fragment. */
    @JvmSuppressWildcards
    interface MapBoxListener {
        fun onMapLongClick(fragment: MapBoxFragment, latLng: LatLng): Boolean
        fun onMapClick(fragment: MapBoxFragment, latLng: LatLng): Boolean
        fun onSegmentClick(fragment: MapBoxFragment, segment: Segment, latLng: LatLng)
        fun onSegmentLongClick(fragment: MapBoxFragment, segment: Segment, latLng: LatLng)
        fun onLocationUpdate(fragment: MapBoxFragment, location: Location)
        fun onMapScale(fragment: MapBoxFragment)
        fun onMapScaleBegin(fragment: MapBoxFragment)
        fun onMapScaleEnd(fragment: MapBoxFragment)
        fun onScaleViewVisibilityChanged(fragment: MapBoxFragment, visible: Boolean)
        fun onOfflineSavingAvailabilityChanged(fragment: MapBoxFragment, available: Boolean)
        fun onCameraChanged(fragment: MapBoxFragment, cameraPosition: CameraPosition, mapBounds: LatLngBounds)
        fun onCameraBearingChanged(fragment: MapBoxFragment, cameraBearing: CameraBearing?)
        fun onCameraIdle(fragment: MapBoxFragment)
        fun onMapScrollBegin(fragment: MapBoxFragment)
        fun onMapScroll(fragment: MapBoxFragment)
        fun onMapScrollEnd(fragment: MapBoxFragment)
        fun onMapTapped(fragment: MapBoxFragment, latLng: LatLng, snippets: List<OoiSnippet>)
        fun onMapRegionSelected(fragment: MapBoxFragment, latLng: LatLng, snippets: List<OoiSnippet>)
        fun onSnippetMarkerClicked(fragment: MapBoxFragment, snippet: OoiSnippet)
        fun onSnippetInfoClicked(fragment: MapBoxFragment, snippet: OoiSnippet)
        fun onMarkerClicked(fragment: MapBoxFragment, id: String, marker: Marker)
        fun onMarkerInfoWindow(fragment: MapBoxFragment, id: String, marker: Marker): View?
        fun onMarkerInfoWindowClicked(fragment: MapBoxFragment, id: String, marker: Marker)
        fun onMarkerLongClick(fragment: MapBoxFragment, id: String, marker: Marker)
        fun onSnippetInfoView(fragment: MapBoxFragment, snippet: OoiSnippet): View?
        fun onSnippetLongClick(fragment: MapBoxFragment, snippet: OoiSnippet, latLng: LatLng): Boolean
        fun onSnippetSelected(fragment: MapBoxFragment, snippet: OoiSnippet)
        fun onSnippetSecondaryTap(fragment: MapBoxFragment, snippet: OoiSnippet)
        fun onSnippetDragStart(fragment: MapBoxFragment, snippet: OoiSnippet, position: LatLng, originPosition: LatLng)
        fun onSnippetDragEnd(fragment: MapBoxFragment, snippet: OoiSnippet, position: LatLng, originPosition: LatLng)
        fun onOfflineStateChanged(fragment: MapBoxFragment, isOffline: Boolean)
    }

    /** Style and legend changes, reported to the parent fragment. */
    interface MapBoxOverlayListener {
        fun onMapLayerChanged(fragment: MapBoxFragment, mapStyleOption: MapStyleOption)
        fun onLegendLoaded(fragment: MapBoxFragment, mapSettings: MapSettings)
    }

    /** An outside source of locations (route guidance, recorder) that replaces the device's own. */
    interface LocationProvider {
        fun getLocationData(): LiveData<Location>
        val isTracking: Boolean
    }

    /** What offline screens ask the map. */
    interface MapInteraction {
        fun hasOfflineLicense(): Boolean
        fun isMapDownloadable(): Boolean
    }

    /** Called when a camera move ended; completed is false when it was replaced by another move. */
    fun interface CameraCallback {
        fun onCameraMoved(controller: MapController, completed: Boolean)
    }

    /** The content object whose geometry the map shows. */
    class MapState(val ooi: OoiDetailed?) {
        fun withOoi(ooi: OoiDetailed?) = MapState(ooi)
    }

    /** A GeoJSON overlay built from a feature collection. */
    class GeoJsonOverlay(val featureCollection: Any)

    /** GeoJSON overlays of the map and who asked for them. */
    class Overlays {
        private val requests = mutableListOf<String>()

        fun overlayFor(featureCollection: Any) = GeoJsonOverlay(featureCollection)

        /** Records which screen changed the overlays (for the support log). */
        fun track(context: Context?, source: String) {
            requests.add(source)
            if (requests.size > MAX_TRACKED) requests.removeAt(0)
        }
    }

    class MapContext internal constructor() {
        private val overlays = Overlays()
        fun overlays() = overlays
    }

    /** Everything callers set on the map, and what the map reports back. */
    class MapController internal constructor(private val fragment: MapBoxFragment) : MapInteraction {
        private var camera: CameraPosition = CameraPosition.Builder().target(LatLng(0.0, 0.0)).zoom(DEFAULT_ZOOM).build()
        private var trackingMode = TrackingMode.NONE
        private var locked = false
        private var scaleViewEnabled = true
        private var snippetOverlays: SnippetOverlays? = null
        private var geoJsonOverlay: GeoJsonOverlay? = null
        private var mapState = MapState(null)
        private val markers = LinkedHashMap<String, Marker>()
        private val hiddenOverlays = mutableSetOf<BaseMapOverlay.Name>()
        private val context = MapContext()
        private var selectedBaseMap: Pair<String, BaseMapStyle.Name?>? = null
        private var styleOption: MapStyleOption? = null
        internal var mapSettings: MapSettings? = null
        /** The style JSON the map shows (null until it is loaded). */
        var style: ObjectNode? = null
            internal set
        internal var lastLocation: Location? = null

        /** The splash covered the map: the camera is reported again so screens lay out over it. */
        fun onSplashScreenClosed() = fragment.onCameraChanged()

        fun getMapSettings(): MapSettings? = mapSettings

        fun isDarkStyle(): Boolean = fragment.context?.let { mapSettings?.isDark(it) } ?: false

        fun cameraPosition(): CameraPosition = camera

        fun getZoom(): Double = camera.zoom

        fun getVisibleBounds(): BoundingBox = boundsToBoundingBox(visibleBounds())

        /** The area the camera shows on the current view size (web mercator, 512 px tiles). */
        internal fun visibleBounds(): LatLngBounds {
            val view = fragment.view
            val density = fragment.resources.displayMetrics.density
            val width = (view?.width?.takeIf { it > 0 } ?: fragment.resources.displayMetrics.widthPixels) / density
            val height = (view?.height?.takeIf { it > 0 } ?: fragment.resources.displayMetrics.heightPixels) / density
            val worldSize = TILE_SIZE * 2.0.pow(camera.zoom)
            val center = camera.target ?: LatLng(0.0, 0.0)
            val cx = (center.longitude + 180.0) / 360.0 * worldSize
            val cy = (1 - ln(tan(PI / 4 + Math.toRadians(center.latitude) / 2)) / PI) / 2 * worldSize
            fun lon(x: Double) = x / worldSize * 360.0 - 180.0
            fun lat(y: Double) = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / worldSize))) - PI / 2)
            return LatLngBounds.from(
                lat(max(0.0, cy - height / 2)), min(180.0, lon(cx + width / 2)),
                lat(min(worldSize, cy + height / 2)), max(-180.0, lon(cx - width / 2))
            )
        }

        /** The map area covered by a rectangle of the view (in view pixels), or null without a view. */
        fun boundsOf(rect: Rect?): LatLngBounds? {
            val view = fragment.view ?: return null
            if (rect == null || view.width == 0 || view.height == 0) return null
            val full = visibleBounds()
            fun latAt(y: Int) = full.latitudeNorth - (full.latitudeNorth - full.latitudeSouth) * y / view.height
            fun lonAt(x: Int) = full.longitudeWest + (full.longitudeEast - full.longitudeWest) * x / view.width
            return LatLngBounds.from(latAt(rect.top), lonAt(rect.right), latAt(rect.bottom), lonAt(rect.left))
        }

        @JvmOverloads
        fun moveCamera(position: CameraPosition, animated: Boolean = false, callback: CameraCallback? = null) {
            camera = CameraPosition.Builder(position).build()
            fragment.onCameraChanged()
            callback?.onCameraMoved(this, true)
        }

        fun animateCamera(position: CameraPosition, callback: CameraCallback?) = moveCamera(position, true, callback)

        fun moveTo(position: LatLng, animated: Boolean, zoom: Double) =
            moveCamera(CameraPosition.Builder(camera).target(position).zoom(zoom).build(), animated)

        fun focusPoint(point: ApiLocation) =
            moveCamera(CameraPosition.Builder(camera).target(LatLng(point.latitude, point.longitude)).build(), true)

        /** Fits the box into the view; a maxZoom below 0 means no limit. */
        @JvmOverloads
        fun zoomToBoundingBox(boundingBox: BoundingBox, animated: Boolean, maxZoom: Double, callback: CameraCallback? = null) {
            val sw = boundingBox.southWest
            val ne = boundingBox.northEast
            val bounds = LatLngBounds.from(ne.latitude, ne.longitude, sw.latitude, sw.longitude)
            val view = fragment.view
            val density = fragment.resources.displayMetrics.density
            val width = (view?.width?.takeIf { it > 0 } ?: fragment.resources.displayMetrics.widthPixels) / density
            val lonSpan = max(bounds.longitudeEast - bounds.longitudeWest, MIN_SPAN)
            var zoom = log2(360.0 * width / (TILE_SIZE * lonSpan))
            if (maxZoom >= 0) zoom = min(zoom, maxZoom)
            moveCamera(CameraPosition.Builder().target(bounds.center).zoom(zoom).bearing(0.0).tilt(0.0).build(), animated, callback)
        }

        fun fitBounds(boundingBox: BoundingBox, animated: Boolean) = zoomToBoundingBox(boundingBox, animated, -1.0)

        fun showCoordinate(suggestion: CoordinateSuggestion, animated: Boolean) = focusPoint(suggestion.point)

        fun showLocation(suggestion: LocationSuggestion, animated: Boolean) = focusPoint(suggestion.point)

        /** Sends the camera back to the start: north up, no tilt, no tracking. */
        fun reset() {
            applyTrackingMode(TrackingMode.NONE)
            moveCamera(CameraPosition.Builder(camera).bearing(0.0).tilt(0.0).build(), true)
        }

        /** Runs the block at once when the map is ready, else once it is. */
        fun runWhenReady(block: Runnable) {
            if (fragment.isMapReady()) block.run() else fragment.pendingReady.add(block)
        }

        fun currentTrackingMode(): TrackingMode = trackingMode

        fun applyTrackingMode(mode: TrackingMode) {
            trackingMode = mode
            fragment.updateLocationUpdates()
        }

        /** Follows the device location. */
        fun trackLocation() = applyTrackingMode(TrackingMode.FOLLOW)

        fun setLocked(locked: Boolean) {
            this.locked = locked
            fragment.scrollingEnabled = !locked
            if (locked) applyTrackingMode(TrackingMode.NONE)
        }

        fun isLocked() = locked

        fun setScaleViewEnabled(enabled: Boolean) {
            if (scaleViewEnabled == enabled) return
            scaleViewEnabled = enabled
            fragment.mapBoxListener()?.onScaleViewVisibilityChanged(fragment, enabled)
        }

        /** Uses [provider]'s locations instead of the device's own while [owner] is started. */
        fun attachExternalLocationSource(owner: LifecycleOwner, provider: LocationProvider) {
            provider.getLocationData().observe(owner) { location -> fragment.onLocation(location) }
        }

        // offline: a loaded map can be saved; a map licensed for offline use may be saved without pro
        override fun hasOfflineLicense(): Boolean = mapSettings?.baseMap?.hasOfflineLicense() == true

        override fun isMapDownloadable(): Boolean = mapSettings != null

        fun hasOfflineAccess(): Boolean = hasOfflineLicense()

        /**
         * The shown base map as a selectable variant (its tiles come from the renderer, so no raster
         * layers are listed); before the map settings load, an unnamed one that cannot be saved.
         */
        val currentBaseMapVariant: BaseMapVariant
            get() = BaseMapVariant(mapSettings?.baseMap?.name ?: "", hasOfflineLicense(), emptyList())

        fun isOfflineMapAvailable(): Boolean = isMapDownloadable()

        val isDownloadable: Boolean
            get() = isMapDownloadable()

        /** Whether the app runs in offline mode (maps from the device only). */
        val isOfflineMode: Boolean
            get() = fragment.context?.let { OfflineModeManager(it).isOfflineMode() } ?: false

        fun refresh() = fragment.refresh()

        fun isOfflineAvailable(): Boolean = isMapDownloadable()

        fun isOfflineSavingAvailable(): Boolean = isMapDownloadable() && camera.zoom >= MIN_SAVE_ZOOM

        // overlays and markers
        fun currentOverlays(): SnippetOverlays = snippetOverlays ?: SnippetOverlays.empty()

        fun apply(overlays: SnippetOverlays.Builder) {
            snippetOverlays = overlays.build()
        }

        fun setOverlay(overlay: GeoJsonOverlay?) {
            geoJsonOverlay = overlay
        }

        fun mapContext() = context

        fun getOverlays(): List<BaseMapOverlay> = mapSettings?.getOverlays() ?: emptyList()

        fun setOverlayVisible(overlayName: BaseMapOverlay.Name, visible: Boolean) {
            if (visible) hiddenOverlays.remove(overlayName) else hiddenOverlays.add(overlayName)
        }

        fun isOverlayVisible(overlayName: BaseMapOverlay.Name) = overlayName !in hiddenOverlays

        fun resetOverlays() = hiddenOverlays.clear()

        fun addMarker(key: String, options: MarkerOptions): Marker =
            options.marker.also { markers[key] = it }

        fun findMarker(key: String): Marker? = markers[key]

        fun removeMarker(key: String) {
            markers.remove(key)
        }

        /** Switches to another base map (by id) and style variant; the map settings then reload. */
        fun setBaseMap(baseMapId: String, variant: BaseMapStyle.Name?) {
            selectedBaseMap = baseMapId to variant
            fragment.refresh()
        }

        /** Switches the map's style (for example the night style); the parent is told. */
        fun setStyleOption(option: MapStyleOption) {
            styleOption = option
            fragment.mapOverlayListener()?.onMapLayerChanged(fragment, option)
        }

        fun styleOption(): MapStyleOption? = styleOption

        /** The base map id and style variant last set by [setBaseMap]. */
        fun selectedBaseMap(): Pair<String, BaseMapStyle.Name?>? = selectedBaseMap

        /** The view the parent shows with [snippet] (its actions), or null for none. */
        fun snippetInfoView(snippet: OoiSnippet): View? = fragment.mapBoxListener()?.onSnippetInfoView(fragment, snippet)

        fun currentMapState(): MapState = mapState

        fun applyMapState(state: MapState) {
            mapState = state
        }
    }

    private val controller = MapController(this)
    internal val pendingReady = mutableListOf<Runnable>()
    private val pendingControllerRequests = mutableListOf<ResultListener<MapController>>()
    internal var scrollingEnabled = true
    private var ready = false
    private var padding = Rect()
    private var controlsStartOffset = 0f
    private var locationListener: LocationListener? = null
    private val idleHandler = Handler(Looper.getMainLooper())
    private val settingsObserver = Observer<app.map.MapDownloadTask?> { task ->
        val settings = task?.getMapSettings(requireContext().applicationContext) ?: return@Observer
        controller.mapSettings = settings
        loadStyle(settings)
        mapOverlayListener()?.onLegendLoaded(this, settings)
    }

    /** The network state last reported to the listener; changes are reported while started. */
    private var offline = false
    private val connectivityReceiver = app.media.ConnectivityReceiver().apply {
        setOfflineAction { onNetworkChanged(true) }
        setOnlineAction { onNetworkChanged(false) }
    }

    /** A base map or style picked in the layer selection switches the map. */
    private val layerPreferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> if (isAdded) refresh() }

    /**
     * Loads the style of the shown base map through the SDK; its elevation labels follow the unit
     * system and its colours are adjusted before the map shows it.
     */
    private fun loadStyle(settings: MapSettings) {
        val styleName = settings.styleName()?.mRawValue ?: return
        OAX(requireContext()).projectX().mapStyle(settings.baseMap.name, styleName).async { style ->
            if (style == null || controller.mapSettings !== settings) return@async
            ElevationUnitStyler.applyUnitSystem(style, UnitSystem.AUTO)
            controller.style = MapStyleColorPatcher.sanitizeStyle(style)
        }
    }

    internal fun mapBoxListener() = parentFragment as? MapBoxListener
    internal fun mapOverlayListener() = parentFragment as? MapBoxOverlayListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapSurfaceView(inflater.context).apply {
            setOnClickListener { view -> onSurfaceTapped(view) }
            setOnLongClickListener { view -> mapBoxListener()?.onMapLongClick(this@MapBoxFragment, centerOf(view)) ?: false }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MapSettingsManager.getInstance(requireActivity().application).observe(viewLifecycleOwner, settingsObserver)
        view.post {
            ready = true
            pendingControllerRequests.toList().also { pendingControllerRequests.clear() }.forEach { it.onResult(controller) }
            pendingReady.toList().also { pendingReady.clear() }.forEach { it.run() }
            onCameraChanged()
        }
    }

    override fun onStart() {
        super.onStart()
        updateLocationUpdates()
        MapLayerPreferences.registerListener(requireContext(), layerPreferencesListener)
        offline = app.media.NetworkStatus.isOffline(requireContext())
        @Suppress("DEPRECATION")
        ContextCompat.registerReceiver(requireContext(), connectivityReceiver, android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        stopLocationUpdates()
        MapLayerPreferences.unregisterListener(requireContext(), layerPreferencesListener)
        requireContext().unregisterReceiver(connectivityReceiver)
    }

    private fun onNetworkChanged(isOffline: Boolean) {
        if (isOffline == offline) return
        offline = isOffline
        mapBoxListener()?.onOfflineStateChanged(this, isOffline)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ready = false
        idleHandler.removeCallbacksAndMessages(null)
    }

    private fun centerOf(view: View) = controller.cameraPosition().target ?: LatLng(0.0, 0.0)

    /** A tap on the surface lands on the map centre (the stand-in has no projection of its own). */
    private fun onSurfaceTapped(view: View) {
        val latLng = centerOf(view)
        if (mapBoxListener()?.onMapClick(this, latLng) != true) {
            mapBoxListener()?.onMapTapped(this, latLng, emptyList())
        }
    }

    fun isMapReady(): Boolean = ready

    /** Hands the controller to [listener] now when the map is ready, else once it is. */
    fun requestMapController(listener: ResultListener<MapController>) {
        if (ready) listener.onResult(controller) else pendingControllerRequests.add(listener)
    }

    fun setScrollingEnabled(enabled: Boolean) {
        scrollingEnabled = enabled && !controller.isLocked()
    }

    /** Reloads the map settings and reports the camera again. */
    fun refresh() {
        MapSettingsManager.getInstance(requireActivity().application).value?.let { settingsObserver.onChanged(it) }
        onCameraChanged()
    }

    fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = Rect(left, top, right, bottom)
    }

    fun setControlsStartOffset(offset: Float) {
        controlsStartOffset = offset
    }

    /** The locate-me button: starts following the location, or stops it when it already follows. */
    fun handleLocationButton(callback: LocationButton.Callback) {
        controller.applyTrackingMode(
            if (controller.currentTrackingMode() == TrackingMode.NONE) TrackingMode.FOLLOW else TrackingMode.NONE
        )
        callback.onTrackingModeChanged(controller.currentTrackingMode())
    }

    internal fun onCameraChanged() {
        if (!ready) return
        val listener = mapBoxListener() ?: return
        listener.onCameraChanged(this, controller.cameraPosition(), controller.visibleBounds())
        listener.onOfflineSavingAvailabilityChanged(this, controller.isOfflineSavingAvailable())
        idleHandler.removeCallbacksAndMessages(null)
        idleHandler.postDelayed({ mapBoxListener()?.onCameraIdle(this) }, IDLE_DELAY_MS)
    }

    internal fun onLocation(location: Location) {
        controller.lastLocation = location
        mapBoxListener()?.onLocationUpdate(this, location)
        if (controller.currentTrackingMode() != TrackingMode.NONE) {
            val builder = CameraPosition.Builder(controller.cameraPosition()).target(LatLng(location.latitude, location.longitude))
            if (controller.currentTrackingMode() == TrackingMode.FOLLOW_WITH_BEARING && location.hasBearing()) {
                builder.bearing(location.bearing.toDouble())
            }
            controller.moveCamera(builder.build())
        }
    }

    /** Device locations are listened to while started and following. */
    internal fun updateLocationUpdates() {
        if (isAdded && isResumedOrStarted() && controller.currentTrackingMode() != TrackingMode.NONE) startLocationUpdates()
        else stopLocationUpdates()
    }

    private fun isResumedOrStarted() = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (locationListener != null) return
        val context = context ?: return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { onLocation(it) }
        locationListener = listener
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
                manager.getLastKnownLocation(provider)?.let { onLocation(it) }
            }
        }
    }

    private fun stopLocationUpdates() {
        val listener = locationListener ?: return
        (context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(listener)
        locationListener = null
    }

    companion object {
        private const val DEFAULT_ZOOM = 2.0
        private const val TILE_SIZE = 512.0
        private const val MIN_SPAN = 1e-6
        /** Offline saving needs at least this zoom, so the area stays small enough to download. */
        private const val MIN_SAVE_ZOOM = 8.0
        private const val IDLE_DELAY_MS = 300L
        private const val LOCATION_INTERVAL_MS = 1000L
        private const val MAX_TRACKED = 20

        @JvmStatic
        fun newInstance() = MapBoxFragment()
    }
}
