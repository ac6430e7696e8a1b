/*
 * Records a track as a bound and started service. The service listens to its own DataCollector:
 * each location batch is appended to the last recorded segment, and each change calls publish(),
 * which rebuilds the whole Track from segments, images and waypoints and hands it to TrackHolder,
 * the inspection tracker and the throttled trackingData. Collector state changes are mirrored into
 * IxvaVioHelper and forwarded to IxvaVio listeners. start() begins a new track only from STOPPED
 * and otherwise opens another segment. stop() saves the last published track and posts an
 * EDIT_TRACK event once saving returns it.
 */
package com.zendelix.showcase.ixvavio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.inspection.InspectionTracker
import app.ixvavio.RouteLocationProvider
import app.ixvavio.updateTrackValueWithLogging
import app.tracking.IxvaVio
import app.viewmodel.MapViewModel
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.SyncEngine
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.ixvavio.IxvaVioModel.Event
import com.zendelix.showcase.ixvavio.IxvaVioModel.TemplateMode
import com.zendelix.showcase.ixvavio.IxvaVioModel.TrackingData
import com.zendelix.showcase.map.MapBoxFragment
import mapview.TrackingMode
import recording.RecordingStatus
import se.TrackHolder

/**
 * The track recorder: records the device's locations (through [DataCollector]) into a track of
 * segments (a new one after every pause), with images and waypoints, follows a template route
 * ([RouteCourseManager]) and keeps its state in [IxvaVioHelper] so a recording that was cut off
 * (the process died) can be continued or discarded. It runs in the foreground while recording.
 */
class IxvaVioService : Service(), DataCollector.Listener {

    /**
     * onStartCommand stops the recording for an intent whose action is this name, as built by
     * createIntent.
     */
    enum class Action { STOP }

    inner class LocalBinder : Binder() {
        fun service(): IxvaVioService = this@IxvaVioService
    }

    /** Live data that a screen can observe with a minimum interval between updates. */
    class ThrottledLiveData<T> : MutableLiveData<T>() {
        /**
         * Each observe call gets its own handler and last-delivery time. A new value cancels any
         * pending one. It is delivered at once if minIntervalMs has passed since the last
         * delivery, otherwise only when that interval has passed. With 1000 ms, a delivery at
         * 10000 and a value at 10300, the value waits 700 ms and is dropped if a newer one arrives
         * first.
         */
        fun observe(owner: LifecycleOwner, minIntervalMs: Long, observer: Observer<in T>) {
            val handler = Handler(Looper.getMainLooper())
            // Starting at zero makes the first value go out immediately once the device has been
            // up longer than minIntervalMs.
            var last = 0L
            observe(owner) { latest ->
                handler.removeCallbacksAndMessages(null)
                val wait = last + minIntervalMs - SystemClock.elapsedRealtime()
                val deliver = Runnable {
                    // A delayed update reaches the owner only while it is active, as LiveData's own updates do.
                    if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@Runnable
                    last = SystemClock.elapsedRealtime()
                    observer.onChanged(latest)
                }
                if (wait <= 0) deliver.run() else handler.postDelayed(deliver, wait)
            }
        }
    }

    /**
     * Ids are the track id plus an underscore and the segment count at creation, for example
     * "<id>_0" then "<id>_1".
     */
    private class RecordedSegment(val id: String, val locations: MutableList<Location> = mutableListOf())

    private val binder = LocalBinder()
    private lateinit var helper: IxvaVioHelper
    private lateinit var settings: TrackingSettings
    private lateinit var dataCollector: DataCollector
    private lateinit var routeCourseManager: RouteCourseManager
    private lateinit var trackHolder: TrackHolder
    private var inspectionTracker: InspectionTracker? = null
    /**
     * In recording order; the last entry is the one that receives new locations.
     */
    private val segments = mutableListOf<RecordedSegment>()
    private val images = mutableListOf<Image>()
    /**
     * Keyed by segment id, so a segment has at most one waypoint; insertion order is kept in the
     * built track.
     */
    private val waypoints = linkedMapOf<String, Track.Waypoint>()
    private var trackId: String? = null
    private var category: CategoryTree? = null
    private var templateId: String? = null
    /**
     * Remembers the last loadTemplate call with its arguments so reloadTemplate can repeat it.
     */
    private var templateRequest: (() -> Unit)? = null
    private var notificationCustomizer: ((NotificationCompat.Builder) -> Unit)? = null

    private val trackingData = ThrottledLiveData<TrackingData?>()
    private val events = MutableLiveData<Event>()
    private val templateLoadingState = MutableLiveData(MapViewModel.LoadingState.IDLE)
    private val trackingMode = MutableLiveData(TrackingMode.FOLLOW)
    /**
     * Holds the stored track id when onCreate finds a recording state other than STOPPED; resume()
     * and discardCrashedRecording() clear it.
     */
    private val crashedTracking = MutableLiveData<String?>()

    override fun onCreate() {
        super.onCreate()
        helper = IxvaVioHelper(this)
        settings = TrackingSettings(this)
        dataCollector = DataCollector(this).also { it.addListener(this) }
        routeCourseManager = RouteCourseManager(dataCollector)
        trackHolder = TrackHolder(this)
        // A state other than STOPPED without a running collector means the recording was cut off.
        if (helper.getRecordingState() != RecordingStatus.State.STOPPED) crashedTracking.value = helper.getTrackId()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == Action.STOP.name) stop()
        // With START_NOT_STICKY the system does not recreate the service after killing it; the
        // next onCreate detects the cut-off state from the stored preferences.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        inspectionTracker?.let { IxvaVio.removeListener(it) }
        dataCollector.removeListener(this)
        dataCollector.stop()
        super.onDestroy()
    }

    // state
    fun currentState(): DataCollector.State = dataCollector.state

    val state: DataCollector.State
        get() = currentState()

    /**
     * PAUSED counts as active, so a paused recording still publishes tracks and accepts images.
     */
    fun isActive(): Boolean = currentState() != DataCollector.State.STOPPED

    fun currentTrackId(): String? = trackId

    fun templateId(): String? = templateId

    fun latestData(): DataCollectorBundle? = dataCollector.latestData

    fun currentSegment(): Segment? = segments.lastOrNull()?.let { segment(it) }

    // recording
    fun start(trackingCategory: CategoryTree?) {
        // Only from STOPPED does a call begin a new track, with a new id, cleared segments, images
        // and waypoints, and a new inspection tracker registered with IxvaVio. From PAUSED or
        // STARTED the track carries on.
        if (currentState() == DataCollector.State.STOPPED) {
            trackId = SyncEngine.generateId(Repository.Type.TRACKS)
            category = trackingCategory
            segments.clear()
            images.clear()
            waypoints.clear()
            inspectionTracker = InspectionTracker(this).also { IxvaVio.addListener(it) }
        }
        // Every call opens a segment: start, pause and start again give "<id>_0" and "<id>_1".
        segments.add(RecordedSegment(trackId + "_" + segments.size))
        dataCollector.start()
        // Called on each start with the same notification id, so the foreground notification is
        // reposted rather than duplicated.
        startForeground(NOTIFICATION_ID, notification())
    }

    fun pause() = dataCollector.pause()

    /** Continues a paused or cut-off recording. */
    fun resume() {
        if (trackId == null) trackId = helper.getTrackId()
        // Clearing it tells observers that the cut-off recording needs no more prompt.
        crashedTracking.value = null
        // From PAUSED this adds a segment to the same track; from STOPPED start() generates a new
        // track id.
        start(category)
    }

    /** Continues the last recorded track (makes it longer). */
    fun extendTrack() = resume()

    /** Ends the recording and saves its track in the tracks repository, then asks to edit it. */
    fun stop() {
        // A second stop, or one while nothing records, does nothing.
        if (!isActive()) return
        // Read before stopping: once the collector reports STOPPED, publish() puts null into the
        // holder.
        val stoppedTrack = trackHolder.value
        dataCollector.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        inspectionTracker?.let { IxvaVio.removeListener(it); it.reset() }
        inspectionTracker = null
        // Nothing is saved or announced when the holder has no track.
        if (stoppedTrack == null) return
        // Stored under its repository id, which the editor and the track lists look up.
        RepositoryManager.instance(this).tracks.create(stoppedTrack.newBuilder().localId(stoppedTrack.id).build()).async { saved ->
            saved?.let { events.value = Event(Event.Type.EDIT_TRACK, it.localId) }
        }
    }

    fun discardCrashedRecording() {
        crashedTracking.value = null
        // Stores STOPPED so the next onCreate no longer sees a cut-off recording; the helper
        // removes the track id and mode.
        helper.setState(RecordingStatus.State.STOPPED, null, IxvaVioMode.Kind.RECORDING)
    }

    /** Adds an image to the running recording; false when nothing is recorded. */
    fun addImage(image: Image): Boolean {
        if (!isActive()) return false
        images.add(image)
        publish()
        return true
    }

    fun deleteSegment(segmentId: String) {
        // Other segments keep their ids; the segment's waypoint, keyed by the same id, is removed
        // with it.
        segments.removeAll { it.id == segmentId }
        waypoints.remove(segmentId)
        publish()
    }

    /** Sets the waypoint at the start of the segment. */
    fun updateWaypoint(segmentId: String, title: String, icon: WaypointIcon, description: String?) {
        // Returns without change when the segment is unknown or has no locations yet, since the
        // waypoint is placed at its first location.
        val point = segments.firstOrNull { it.id == segmentId }?.locations?.firstOrNull() ?: return
        waypoints[segmentId] = Track.Waypoint.builder().id(segmentId).point(apiLocation(point)).title(title).icon(icon)
            .description(description).build()
        publish()
    }

    // template and route
    /** Follows the template track [id] (navigation: with route guidance). */
    fun loadTemplate(mode: TemplateMode, id: String, shareToken: String? = null, deleteTemplate: Boolean = false) {
        templateRequest = { loadTemplate(mode, id, shareToken, deleteTemplate) }
        templateId = id
        settings.setTemplateMode(mode)
        templateLoadingState.value = MapViewModel.LoadingState.IDLE
        // Keeps the stored recording state and track id and changes only the mode: NAVIGATION is
        // stored as NAVIGATION, and TEMPLATE and NONE as TEMPLATE. With a STOPPED state the helper
        // drops the id and mode.
        helper.setState(helper.getRecordingState(), trackId, if (mode == TemplateMode.NAVIGATION) IxvaVioMode.Kind.NAVIGATION else IxvaVioMode.Kind.TEMPLATE)
    }

    fun reloadTemplate() {
        templateRequest?.invoke()
    }

    // observation
    fun trackingData(route: GeoJson?, startDirectly: Boolean): ThrottledLiveData<TrackingData?> {
        // Each call replaces the route. startDirectly starts a recording only when none is active,
        // and publish() gives the returned live data a current value at once.
        routeCourseManager.setRoute(route)
        if (startDirectly && !isActive()) start(category)
        publish()
        return trackingData
    }

    fun events(): LiveData<Event> = events

    fun templateLoadingState(): LiveData<MapViewModel.LoadingState> = templateLoadingState

    fun trackingMode(): MutableLiveData<TrackingMode> = trackingMode

    fun crashedTracking(): LiveData<String?> = crashedTracking

    /**
     * Each call wraps the same RouteCourseManager in a new provider.
     */
    fun locationSource(): MapBoxFragment.LocationProvider = RouteLocationProvider(routeCourseManager)

    fun setNotificationCustomizer(customizer: (NotificationCompat.Builder) -> Unit) {
        notificationCustomizer = customizer
    }

    fun addDataCollectorListener(listener: DataCollector.Listener) = dataCollector.addListener(listener)

    fun removeDataCollectorListener(listener: DataCollector.Listener) = dataCollector.removeListener(listener)

    fun addRouteCourseListener(listener: RouteCourseManager.Listener) = routeCourseManager.addListener(listener)

    fun removeRouteCourseListener(listener: RouteCourseManager.Listener) = routeCourseManager.removeListener(listener)

    // DataCollector.Listener
    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {
        val status = when (current) {
            DataCollector.State.STARTED -> RecordingStatus.State.STARTED
            DataCollector.State.PAUSED -> RecordingStatus.State.PAUSED
            DataCollector.State.STOPPED -> RecordingStatus.State.STOPPED
        }
        // Keeps the stored mode; on STOPPED the helper removes the track id and mode.
        helper.setState(status, trackId, helper.getModeKind())
        publish()
        IxvaVio.notifyListeners { it.onStateChanged(ixvaVioState(previous), ixvaVioState(current)) }
    }

    private fun ixvaVioState(state: DataCollector.State) = when (state) {
        DataCollector.State.STARTED -> IxvaVio.State.STARTED
        DataCollector.State.PAUSED -> IxvaVio.State.PAUSED
        DataCollector.State.STOPPED -> IxvaVio.State.STOPPED
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // Locations arriving before any segment exists are dropped.
        segments.lastOrNull()?.locations?.addAll(locations)
        publish()
        IxvaVio.notifyListeners { it.onLocationsUpdated(locations) }
    }

    override fun onDataUpdated(data: DataCollectorBundle) = IxvaVio.notifyListeners { it.onDataUpdated(data) }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        IxvaVio.notifyListeners { it.onTrackingThresholdCrossed(isLowSpeed) }
        // NONE stays unchanged; otherwise low speed switches to heading and higher speed to
        // bearing.
        if (trackingMode.value != TrackingMode.NONE) {
            trackingMode.value = if (isLowSpeed) TrackingMode.FOLLOW_WITH_HEADING else TrackingMode.FOLLOW_WITH_BEARING
        }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        IxvaVioLogger.d("GPS signal missing: $gpsSignalMissing, GPS enabled: $gpsEnabled")
        IxvaVio.notifyListeners { it.onGPSSignalStateChanged(gpsSignalMissing, gpsEnabled) }
    }

    // track building
    private fun publish() {
        val id = trackId
        // Null when there is no track id or the collector is stopped, so after stop() observers
        // and the holder receive null.
        val track = if (id == null || !isActive()) null else Track.Builder().id(id).title(category?.title).category(category).images(images.toList())
            .path(TourPath.builder().segments(segments.map { segment(it) }).build())
            .waypoints(waypoints.values.toList()).build()
        trackHolder.updateTrackValueWithLogging("publish", trackHolder.sdk().configuration.logger, track)
        track?.let { inspectionTracker?.setTrack(it) }
        // No template route is set here; the second argument is always null.
        trackingData.value = TrackingData(track, null)
    }

    private fun segment(recorded: RecordedSegment): Segment {
        val coordinates = JsonNodeFactory.instance.arrayNode()
        // GeoJSON positions are longitude, latitude, altitude in that order.
        recorded.locations.forEach { coordinates.addArray().add(it.longitude).add(it.latitude).add(it.altitude) }
        val line = GeoJson.builder().type(GeoJson.Type.LINE_STRING).coordinates(coordinates).build()
        val route = GeoJsonFeatureCollection.builder().type(GeoJson.Type.FEATURE_COLLECTION)
            .features(listOf(GeoJson.builder().type(GeoJson.Type.FEATURE).geometry(line).build())).build()
        // The segment's point is its first location, null while the segment is empty; every
        // segment is marked as RECORDED input.
        return Segment.builder().id(recorded.id).point(recorded.locations.firstOrNull()?.let { apiLocation(it) })
            .meta(Segment.Meta.builder().inputType(Segment.Meta.InputType.RECORDED).build())
            .routes(listOf(route)).build()
    }

    private fun apiLocation(location: Location): ApiLocation =
        ApiLocation.builder().latitude(location.latitude).longitude(location.longitude).altitude(location.altitude).build()

    /**
     * On Android 8 and later the channel is created on every call; creating an existing channel
     * again does not add a second one.
     */
    private fun notification() = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(getString(R.string.track))
        .setOngoing(true)
        .also { builder ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.track), NotificationManager.IMPORTANCE_LOW))
            }
            // The customizer runs last, after the channel exists, so it can override the title or
            // icon before build().
            notificationCustomizer?.invoke(builder)
        }
        .build()

    companion object {
        private const val NOTIFICATION_ID = 902
        private const val CHANNEL = "track_recorder"

        @JvmStatic
        fun createIntent(context: Context, action: Action): Intent =
            Intent(context, IxvaVioService::class.java).setAction(action.name)
    }
}
