/*
 * Shows a map screen that drives a background track-recording service, draws what it records, and
 * handles the recording controls. In onStart the service is started and bound, and in onStop it is
 * unbound; the bound reference is null between these, so every action routed to it is dropped
 * while unbound. Once connected, the fragment registers itself as data and route listener and
 * observes the service's LiveData. The service pushes tracking data into onChanged, which
 * throttles updates and rebuilds the track, images, waypoints and planned route in the map view
 * model. Recording start passes through a login check, onboarding pages and the permission, GPS,
 * area and battery checks. Photos from the camera button are attached to the current track, and
 * images are buffered while the service cannot take them.
 */
package app.ui

import account.UserHelper
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.preference.PreferenceManager
import app.detail.KnowledgePageFragment
import app.picker.ImagePickerFragment
import app.picker.WaypointBottomSheetFragment
import app.viewmodel.MapViewModel
import app.binding.ViewBinder
import app.map.MapStyleOption
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.zendelix.alpeadriatrail.R
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import app.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.R as NavR
import com.zendelix.sdk.OA
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.Intents
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.UiHelpers
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionButton
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapColors
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.ixvavio.IxvaVioModel.Event
import com.zendelix.showcase.ixvavio.IxvaVioModel.TemplateMode
import com.zendelix.showcase.ixvavio.IxvaVioModel.TrackingData
import com.zendelix.showcase.ixvavio.IxvaVioOverflowDialogFragment
import com.zendelix.showcase.ixvavio.IxvaVioService
import com.zendelix.showcase.ixvavio.IxvaVioStatsPreferenceFragment
import com.zendelix.showcase.MainActivity
import app.tracking.IxvaVio
import kotlinx.coroutines.flow.first
import com.zendelix.showcase.ixvavio.IxvaVioViewController
import com.zendelix.showcase.ixvavio.TrackingSettings
import com.zendelix.showcase.ixvavio.views.NavigationViewContainer
import config.ConfigHelper
import alert.AlertDialogFragment
import display.ScreenUtils
import features.NavigationFeature
import gallery.ImageGalleryFragment
import app.navigation.FragmentUtils
import helpers.LocationConverter
import helpers.observe
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import location.LocationUtils
import bh.GeoJsonStyle
import mapdata.MapFeatureFactory
import mapview.MapUiConfig
import mapview.TrackingMode
import modules.ModuleId
import modules.ModuleNavigation
import app.state.UiState
import permissions.LocationPermissions
import project.ProjectBounds
import routing.RouteDebugUtils
import search.SearchBarFragment
import search.SearchSuggestFragment
import settings.OnboardingPreferences
import helpers.BackStackListener
import utils.DebugLog
import utils.DeviceUtils
import utils.TrackingPermissionHelper
import utils.WaypointSnippets

/**
 * Implements every callback itself, so the service, the search fragments, the image picker and the
 * waypoint sheet all report back to this one instance. The service-side listeners are added in
 * onServiceConnected and removed on unexpected disconnect or in unbindIxvaVioService.
 */
class IxvaVioModuleFragment : MapModuleFragment(),
    AlertDialogFragment.ButtonClickListener,
    DataCollector.Listener,
    SearchBarFragment.Listener,
    SearchSuggestFragment.Listener,
    Observer<TrackingData?>,
    RouteCourseManager.Listener,
    WaypointBottomSheetFragment.Listener,
    ImagePickerFragment.ImagePickerListener {

    private var configHelper: ConfigHelper? = null
    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind; calls go through `?.`,
     * so anything requested while it is null does nothing unless the caller buffers it, as image
     * handling does with pendingImages.
     */
    private var ixvaVioService: IxvaVioService? = null

    private var searchFragment: SearchBarFragment? = null
    private var suggestFragment: SearchSuggestFragment? = null

    /**
     * At most one snackbar is kept; showSnackbar updates it in place while it exists, and
     * dismissSnackbar drops the reference so the next show builds a new one.
     */
    private var snackbar: Snackbar? = null

    /**
     * Starts disabled unless the saved state says otherwise; onChanged enables it only while a
     * track is being recorded on a device with a camera.
     */
    private var cameraButton: View? = null
    private var ixvaVioController: IxvaVioViewController? = null
    private var navigationView: NavigationViewContainer? = null

    /**
     * Kept across recreation under the "image_uri" key; in the code shown it is only restored and
     * saved.
     */
    private var imageUri: Uri? = null
    /**
     * Last tracking data that passed the throttle in onChanged; snippet clicks, waypoint editing
     * and image placement read the track from it.
     */
    private var trackingData: TrackingData? = null
    /**
     * Id of the track being recorded, set and cleared by onChanged; it becomes the parent_id of
     * captured images, and saveCapturedImage does nothing while it is null.
     */
    private var ooiId: String? = null
    /**
     * Filled by onRouteCourseUpdated and reset to null on every handled route change, so a beeline
     * from an old course is not drawn after the route is replaced.
     */
    private var routeCourse: RouteCourse? = null
    /**
     * Refreshed from trackingSettings at the start of each onChanged, including throttled calls,
     * and read by onRouteChanged to decide whether navigation analytics apply.
     */
    private var templateMode: TemplateMode? = null
    /**
     * Wall-clock milliseconds of the last accepted tracking update; zero at first, so the first
     * update always passes the throttle.
     */
    private var lastUpdateTime: Long = 0L
    private var elevationProfilePageIndex: Int? = null
    /**
     * Assigned in onCreate; any method that reads it, such as onChanged or tryStartRecording, must
     * not run before onCreate.
     */
    private lateinit var trackingSettings: TrackingSettings

    /**
     * Images the service could not take, because it was unbound or addImage did not return true;
     * onServiceConnected hands them over in the order they were added.
     */
    private var pendingImages: MutableList<Image> = ArrayList()

    /**
     * One connection object for the fragment's lifetime, because unbindService must receive the
     * same ServiceConnection that was passed to bindService.
     */
    private val serviceConnection = IxvaVioConnection()

    /**
     * Inner class, so the callbacks can read and write the fragment's fields and register the
     * fragment itself as listener.
     */
    private inner class IxvaVioConnection() : ServiceConnection {

        // The service is started as well as bound, so it keeps running after onStop unbinds it.
        // The reference is stored before tryRegisterObservers runs, because that method returns
        // early while ixvaVioService is null.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            OA.sharedConfiguration?.logger?.d(IxvaVioConnection::class.java.simpleName, "onServiceConnected() called")
            startIxvaVioService()
            val connectedService = (service as IxvaVioService.LocalBinder).service()
            // The notification customizer captures this connected service, so the content intent
            // is built from the service's own context and still works after the fragment unbinds.
            connectedService.setNotificationCustomizer { buildNotificationAction(connectedService, it) }
            ixvaVioService = connectedService
            // Shows the service's latest stats at once instead of waiting for the next
            // onDataUpdated.
            ixvaVioController?.updateStats(connectedService.latestData())
            // Applies the current state right away with initialSetup true, so the screen matches a
            // recording that was already running before binding.
            ixvaVioService?.currentState()?.let { updateTrackingState(it, true) }
            ixvaVioService?.addDataCollectorListener(this@IxvaVioModuleFragment)
            ixvaVioService?.addRouteCourseListener(this@IxvaVioModuleFragment)
            tryRegisterObservers()
            // Enqueue pending images
            while (pendingImages.isNotEmpty()) {
                // removeAt(0) drains the list front to back, keeping the order in which the images
                // were queued.
                ixvaVioService?.addImage(pendingImages.removeAt(0))
            }
        }

        // Android calls this only when the service goes away unexpectedly, not on unbindService.
        // Clearing the reference turns every later ixvaVioService?.call into a no-op until
        // the next connection.
        override fun onServiceDisconnected(className: ComponentName) {
            OA.sharedConfiguration?.logger?.d(IxvaVioConnection::class.java.simpleName, "onServiceDisconnected() called")
            ixvaVioService?.removeDataCollectorListener(this@IxvaVioModuleFragment)
            ixvaVioService?.removeRouteCourseListener(this@IxvaVioModuleFragment)
            ixvaVioService = null
        }

        // Customizes the service notification. The icon is read with nested defaults:
        // "module_menu_item_icon_selected" if present, else "module_menu_item_icon", else 0; with
        // no arguments at all it is 0 and the builder keeps its existing icon.
        private fun buildNotificationAction(service: IxvaVioService, builder: NotificationCompat.Builder) {
            val icon = arguments?.getInt(
                "module_menu_item_icon_selected",
                arguments?.getInt("module_menu_item_icon") ?: 0
            ) ?: 0
            if (icon != 0) {
                builder.setSmallIcon(icon)
            }
            // Tapping the notification reopens the track recorder module; FLAG_UPDATE_CURRENT
            // replaces the extras of an existing pending intent with request code 0, and
            // FLAG_IMMUTABLE is required for pending intents on current Android versions.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    service,
                    0,
                    Intents.moduleIntent(service, ModuleId.TRACK_RECORDER),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configHelper = ConfigHelper.create(requireContext())
        imageUri = savedInstanceState?.getString("image_uri")?.let { Uri.parse(it) }
        ooiId = savedInstanceState?.getString("ooi_id")
        // Bundle.getInt returns 0 when the key is missing from a saved state, so the index is null
        // only when there is no saved state at all.
        elevationProfilePageIndex = savedInstanceState?.getInt(EXTRA_STATE_VISIBLE_ELEVATION_PROFILE_PAGE_INDEX)
        trackingSettings = TrackingSettings(requireContext())

        // The analytics screen view is recorded only on a first creation, not when the fragment is
        // recreated.
        if (!isRecreated()) {
            Analytics.trackScreen(Analytics.Screen.TRACK)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinding = ViewBinder.inflate(R.layout.fragment_track_recorder_module, inflater, container)

        // The view controller owns the recording panel; its callbacks route button presses into
        // the fragment's start, pause and stop methods and open the overflow and stats screens as
        // child fragments.
        ixvaVioController = IxvaVioViewController(viewBinding, this, lifecycle, lifecycleScope, object : IxvaVioViewController.Callback {
            override fun stopClicked() {
                stopRecording()
            }

            override fun pauseClicked() {
                pauseRecording()
            }

            // Navigation action buttons inside the panel are shown only in large-screen mode.
            override fun showNavigationActionButtons(): Boolean {
                return isLargeScreenMode()
            }

            // The record button does not start directly; it goes through the login check,
            // onboarding pages and recording prerequisites.
            override fun recordButtonClicked(trackingCategory: CategoryTree?) {
                requestStartRecordingWithCategory(trackingCategory)
            }

            override fun showOverflowMenu() {
                IxvaVioOverflowDialogFragment.newInstance().show(childFragmentManager, "track_recorder_overflow_dialog")
            }

            // Keeps the navigation view's content above the elevation profile by padding it with
            // the container's current height.
            override fun elevationContainerHeightChanged(height: Int) {
                navigationView?.setBottomPadding(height)
            }

            override fun showStatsSettings() {
                showStatsScreen()
            }
        })
        // The navigation view is wired to the base class's navigation item controller and map view
        // and tied to this fragment's lifecycle.
        navigationView = viewBinding.findView(R.id.navigation_view) as NavigationViewContainer?
        navigationView?.initialize(
            navigationItemController,
            mapView,
            lifecycle,
            lifecycleScope
        )
        // Restores whether the camera button was enabled; with no saved state it starts disabled.
        cameraButton = viewBinding.findView<View>(R.id.fab_camera)?.apply {
            isEnabled = savedInstanceState?.getBoolean(STATE_FAB_CAMERA_ENABLED, false) ?: false
        }
        (cameraButton as? AutoSizeFloatingActionButton)?.takeIf { it.size == FloatingActionButton.SIZE_MINI }?.apply {
            val params = cameraButton?.layoutParams as? ViewGroup.MarginLayoutParams
            params?.apply {
                bottomMargin = (bottomMargin / 1.3f).roundToInt()
            }
            cameraButton?.layoutParams = params
        }
        cameraButton?.setOnClickListener { view: View -> onCameraButtonClick(view) }
        // Shows a hand pointer on mouse hover; returning true consumes the hover event.
        cameraButton?.setOnHoverListener { view: View, _: MotionEvent? -> showPointerIcon(view) }

        // Listens only for the "suggest_fragment" entry; when the child back stack becomes empty
        // the search bar loses focus and collapses, so a back press that closes suggestions also
        // closes the bar.
        childFragmentManager.addOnBackStackChangedListener(object : BackStackListener(this) {
            override fun onBackStackChanged(currentEntryName: String?, previousEntryName: String?, entryCount: Int, previousEntryCount: Int) {
                navigationItemController?.update()

                if (entryCount == 0) {
                    searchFragment?.clearFocus()
                    searchFragment?.collapse()
                }
            }
        }.forEntry("suggest_fragment"))

        // Child fragments such as the stats screen are added into this container.
        setListContainer(viewBinding.findView(R.id.fragment_container_list))

        return viewBinding.root()
    }

    override fun onStart() {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onStart()")
        super.onStart()
        // This pairs with unbindIxvaVioService in onStop. Each start binds once and each
        // stop unbinds once.
        bindIxvaVioService()
    }

    override fun onResume() {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onResume()")
        super.onResume()

        // Registers observers if the service is already bound when the fragment resumes; if not,
        // the call returns at once and onServiceConnected does the registration when the
        // connection arrives.
        tryRegisterObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles the result of a text-to-speech voice data check; any result other than
        // CHECK_VOICE_DATA_PASS offers the install dialog.
        if (requestCode == 2405) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                DebugLog.log(TAG, "TTS: check voice data fail, resultCode = $resultCode")
                showTtsInstallDialog()
            } else {
                DebugLog.log(TAG, "TTS: check voice data pass")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // LocationPermissions evaluates the grant and reports a boolean, which
        // startRecordingIfGranted uses to retry starting the recording.
        LocationPermissions.handleResult(
            requireContext(), requestCode, permissions, grantResults,
            view,
            R.drawable.ic_suggest_pin,
            NavR.string.dialog_enableLocation
        ) { startRecordingIfGranted(it) }
    }

    override fun onStop() {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onStop()")
        super.onStop()
        // Unbinding also stops the service unless it is recording (see unbindIxvaVioService).
        unbindIxvaVioService()

        // The map's tracking mode is reset to NONE only when the fragment is removed for good;
        // rotation and a finishing activity are excluded.
        if (isRemoving && activity?.isChangingConfigurations == false && activity?.isFinishing == false) {
            withMapController { mapController ->
                mapController.applyTrackingMode(TrackingMode.NONE)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onSaveInstanceState()")
        // The image URI is written only when one exists, matching the null-tolerant read in
        // onCreate.
        imageUri?.let {
            outState.putString("image_uri", it.toString())
        }
        outState.putString("ooi_id", ooiId)

        // The key is written only if the map controller block has set trackingMode by the time it
        // is checked below; otherwise no tracking mode is saved.
        var trackingMode: TrackingMode? = null
        withMapController { mapController ->
            trackingMode = mapController.currentTrackingMode()
        }

        trackingMode?.let {
            outState.putString(STATE_TRACKING_MODE, it.name)
        }

        outState.putBoolean(STATE_FAB_CAMERA_ENABLED, cameraButton?.isEnabled ?: false)
    }

    override fun onDestroyView() {
        oa().configuration.logger.d(IxvaVioModuleFragment::class.java.simpleName, "onDestroyView() called")
        // The snackbar belongs to this fragment's view, so it is dismissed and forgotten before
        // the view goes away.
        dismissSnackbar()

        super.onDestroyView()
    }

    override fun onMapEvent(fragment: MapFragment, action: MapFragment.MapEvent) {
        super.onMapEvent(fragment, action)
        FragmentUtils.isAlive(this)
    }

    override fun onCameraPositionRestored(restored: Boolean, savedInstanceState: Bundle?) {
        super.onCameraPositionRestored(restored, savedInstanceState)
        // Restores the saved tracking mode. valueOf throws for a name that is not an enum
        // constant, which is caught and printed; a valid mode is applied only once the fragment is
        // resumed, through withResumed.
        savedInstanceState?.getString(STATE_TRACKING_MODE)?.let { trackingModeString ->
            try {
                val trackingMode = TrackingMode.valueOf(trackingModeString)
                lifecycleScope.launch {
                    withResumed {
                        withMapController { mapController ->
                            mapController.applyTrackingMode(trackingMode)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // Menu handling is shared across modules through ModuleNavigation.
        return ModuleNavigation.handleMenuItemClick(this@IxvaVioModuleFragment, menuItem)
    }

    override fun onImagesChosen(fragment: ImagePickerFragment, images: List<Image>) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onAddedImages(). Image-Size: ${images.size}")
        // An empty selection returns early, so no success toast appears.
        if (images.isEmpty()) {
            return
        }

        // Each image goes to the service when it is bound and accepts it; otherwise the image is
        // buffered, so the toast below is shown in both cases.
        images.forEach { image ->
            if (ixvaVioService?.addImage(image) != true) {
                pendingImages.add(image)
            }
        }
        Toast.makeText(requireContext(), NavR.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
    }

    override fun onCoordinateSuggestionSelected(fragment: SearchSuggestFragment, suggestion: CoordinateSuggestion) {
        // Focus is cleared before moving the map, so the keyboard does not cover the shown
        // coordinate.
        searchFragment?.clearFocus()
        withMapController { mapController ->
            mapController.showCoordinate(suggestion, true)
        }
    }

    override fun onEnterCoordinatesSuggestion(fragment: SearchSuggestFragment, suggestion: EnterCoordinatesSuggestion?) {
    }

    override fun onLocationSuggestionSelected(fragment: SearchSuggestFragment, suggestion: LocationSuggestion) {
        searchFragment?.clearFocus()
        withMapController { mapController ->
            mapController.showLocation(suggestion, true)
        }
    }

    override fun onOoiSuggestionSelected(fragment: SearchSuggestFragment, suggestion: OoiSuggestion) {
        // A point of interest opens in its own module rather than on this map.
        exitRouter.navigateTo(OoiModuleFragment.newInstance(suggestion), null)
    }

    override fun onSearchSuggestionSelected(fragment: SearchSuggestFragment, suggestion: SearchSuggestion) {
        // Choosing a plain suggestion reruns the suggestion query with its title.
        submitSearchQuery(searchFragment, suggestion.title)
    }

    override fun onSearchBusyChanged(fragment: SearchSuggestFragment, busy: Boolean) {
        // The bar shows busy only while the suggestion list is visible; a hidden list's loading is
        // not reflected.
        searchFragment?.setBusy(busy && !fragment.isHidden)
    }

    override fun onSearchBarAction(fragment: SearchBarFragment, action: SearchBarFragment.Action) {
        // Search bar events that arrive after the fragment is no longer alive are ignored.
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        when (action) {
            // MENU opens the navigation menu when no child fragment is stacked; otherwise a null
            // name with POP_BACK_STACK_INCLUSIVE pops every child entry instead.
            SearchBarFragment.Action.MENU -> {
                if (childFragmentManager.backStackEntryCount == 0) {
                    navigationItemController?.openMenu()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

            SearchBarFragment.Action.OPEN -> {
                // OPEN resets the suggestion list only when nothing is stacked, i.e. on a fresh
                // open, then shows it under the "suggest_fragment" entry that the back stack
                // listener watches.
                suggestFragment?.let {
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.reset()
                    }
                    childFragmentManager.beginTransaction().show(it).addToBackStack("suggest_fragment").commit()
                }
            }

            SearchBarFragment.Action.CLOSE -> hideChildFragment(suggestFragment, "suggest_fragment")

            else -> {
            }
        }
    }

    override fun onQueryChanged(fragment: SearchBarFragment?, query: String) {
        suggestFragment?.setQuery(query)
    }

    /**
     * Submitting behaves exactly like typing the query: it only updates the suggestion list.
     */
    fun submitSearchQuery(fragment: SearchBarFragment?, query: String) {
        onQueryChanged(fragment, query)
    }

    override fun onDarkMapChanged(isDarkMap: Boolean) {
        super.onDarkMapChanged(isDarkMap)
        // The button tint follows the map theme only in configurations that use tinted floating
        // buttons.
        if (!UiHelpers.usesTintedFab(requireContext())) {
            return
        }
        cameraButton?.backgroundTintList = ContextCompat.getColorStateList(
            requireContext(),
            if (isDarkMap) R.color.oa_gray_3f else NavR.color.oa_white
        )
    }

    override fun isTrackingEnabled(): Boolean = true

    override fun isOverlayEnabled(): Boolean = false

    override fun isRecordingState(): Boolean {
        // Recording state here needs both the base class's answer and an idle recording panel.
        return super.isRecordingState() && ixvaVioController?.isIdle() == true
    }

    override fun onMapReady() {
        super.onMapReady()
        // Ensures the map follows the user when it becomes ready, unless some tracking mode is
        // already active.
        startFollowModeIfNone()
    }

    /**
     * Matches the key of the map item returned by getNavigationItems, so the map item is the
     * selected one.
     */
    override fun getNavigationItemKey(): String {
        return "navigation_item_map"
    }

    /**
     * Offers a list item and a map item; all item callbacks are empty here.
     */
    override fun getNavigationItems(): NavigationItems {
        val listItem = NavigationItem(NavR.string.list, R.drawable.ic_menu_list_group_b_24dp, "item_list")
        val mapItem = NavigationItem(NavR.string.map, R.drawable.ic_menu_map_group_b, "navigation_item_map")

        return object : NavigationItems(arrayListOf(listItem, mapItem)) {
            override fun onItemSelected(item: NavigationItem) {
            }

            override fun onEnabledChanged(enabled: Boolean) {
            }

            override fun onShow() {
            }

            override fun onHide() {
            }
        }
    }

    /**
     * Waypoint snippets get an edit button that opens the waypoint sheet; every other snippet uses
     * the base class view.
     */
    override fun createSnippetView(fragment: MapFragment, snippet: OoiSnippet): View {
        if (snippet.type == OoiType.OTHER) {
            if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.WAYPOINT) {
                return UiHelpers.createSnippetButtonContainer(requireContext()).apply {
                    addView(
                        UiHelpers.createSnippetButton(requireContext(), NavR.string.edit).apply {
                            setOnClickListener {
                                onEditWaypointClicked(snippet)
                            }
                        }
                    )
                }
            }
        }

        return super.createSnippetView(fragment, snippet)
    }

    override fun onSnippetClicked(fragment: MapFragment, snippet: OoiSnippet) {
        // An image snippet whose id is among the recorded track's images opens the gallery at that
        // image's position; if the id is not found (index -1) or there is no track, the base
        // handling runs.
        trackingData?.track()?.let {
            if (it.images.isNotEmpty() && snippet.type == OoiType.IMAGE) {
                val selectedImagePosition = it.images.indexOfFirst { image -> image.id == snippet.id }

                if (selectedImagePosition != -1) {
                    exitRouter.navigateTo(ImageGalleryFragment.newInstance(it.images, selectedImagePosition), null)
                    return
                }
            }
        }

        super.onSnippetClicked(fragment, snippet)
    }

    /**
     * NONE is ignored, so a user turning following off is not pushed into the service.
     * FOLLOW_WITH_BEARING is raised to FOLLOW_WITH_HEADING while recording has started and the
     * latest data is not low speed; for example, at speed during a started recording, choosing
     * bearing stores heading. The result is written to the service's tracking mode LiveData.
     */
    override fun onTrackingModeChanged(fragment: MapFragment, trackingMode: TrackingMode) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onTrackingModeChanged(). TrackingMode: $trackingMode")
        if (trackingMode == TrackingMode.NONE) {
            return
        }

        var mode = trackingMode
        if (mode == TrackingMode.FOLLOW_WITH_BEARING && ixvaVioService?.currentState() == DataCollector.State.STARTED) {
            val bundle = ixvaVioService?.latestData()
            if (bundle != null && !bundle.isLowSpeed) {
                mode = TrackingMode.FOLLOW_WITH_HEADING
            }
        }

        ixvaVioService?.trackingMode()?.value = mode
    }

    override fun buildMapUiState(uiState: UiState): MapUiConfig {
        // Map buttons are shown only when not embedded; the location and layer buttons are always
        // hidden here, then the panel and navigation view adjust the builder.
        val builder = super.buildMapUiState(uiState).newBuilder().setMapButtonsVisible(!isEmbedded()).setLocationButtonVisible(false)
        builder.setLayerButtonVisible(false)
        ixvaVioController?.updateMapUiState(uiState, builder)
        navigationView?.updateMapUiState(uiState, builder)

        val alpha: Float
        val translationX: Float
        val translationY: Float
        // Hidden map: button invisible with no offset. Otherwise invisible in large-screen mode,
        // else fully visible, moved up by the bottom inset (negative insets clamped to 0) and
        // sideways by the builder's horizontal offset.
        if (mapView?.isHidden() == true) {
            alpha = 0f
            translationX = 0f
            translationY = 0f
        } else {
            alpha = if (isLargeScreenMode()) 0f else 1f
            translationY = builder.bottomInset().coerceAtLeast(0f)
            translationX = builder.horizontalOffset()
        }

        // A disabled button that would be fully visible is dimmed to 0.5; clickable is tied to
        // full visibility, so a hidden button does not take taps.
        val finalAlpha = if (cameraButton?.isEnabled == false && alpha == 1f) 0.5f else alpha
        cameraButton?.isClickable = alpha == 1f
        // Any running animation is cancelled and the alpha set directly, so the new animation only
        // moves the button and cannot be overridden by an older one.
        cameraButton?.animate()?.cancel()
        cameraButton?.alpha = finalAlpha
        cameraButton?.animate()
            ?.alpha(finalAlpha)
            ?.translationX(translationX)
            ?.translationY(-translationY)
            ?.start()
        // The background follows the map's current colors on every UI state rebuild.
        cameraButton?.backgroundTintList = ColorStateList.valueOf(MapColors.fabBackgroundColor(requireContext(), mapView))

        return builder.build()
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onRouteCourseUpdated()")
        // Only stored here; onChanged draws it on the next accepted tracking update.
        this.routeCourse = routeCourse
    }

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onRouteChanged(). DestinationReached: $destinationReached")
        val context = context ?: return

        // Route changes count only with navigation enabled, an active recording and the NAVIGATION
        // template mode.
        if (!NavigationFeature.isEnabled(context) || ixvaVioService?.isActive() != true
            || templateMode != TemplateMode.NAVIGATION) {
            return
        }

        routeCourse = null

        // With voice output on, a new route records navigation started and a replaced route
        // records a recalculation, each returning early. Removal records a toast if the
        // destination was reached, otherwise a route left. Both routes null records nothing.
        when {
            oldRoute == null && newRoute != null -> {
                if (trackingSettings.isVoiceOutputEnabled()) {
                    Analytics.trackNavigationStarted()
                    return
                }
            }

            oldRoute != null && newRoute == null -> {
                if (destinationReached) {
                    showNavigationEndedToast()
                }

                if (!destinationReached) {
                    Analytics.trackRouteLeft()
                }
            }

            oldRoute != null && newRoute != null -> {
                if (trackingSettings.isVoiceOutputEnabled()) {
                    Analytics.trackNavigationRecalculated()
                    return
                }
            }
        }

        // Reached for a replaced route only when voice output is off, since the voice-on branch
        // returned; then the replacement counts as leaving the route.
        if (oldRoute != null && newRoute != null) {
            Analytics.trackRouteLeft()
        }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    override fun onLocationsUpdated(locations: List<Location>) {
    }

    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onStateChanged(). Previous: $previous, current: $current")
        // Only the current state is used; the previous one is logged.
        updateTrackingState(current)
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // Stats are pushed straight to the panel without the throttle that onChanged applies to
        // map drawing.
        ixvaVioController?.updateStats(data)
    }

    /** The stats screen, for the category whose stats the recorder shows. */
    private fun showStatsScreen() {
        // Waits for the first category tree from IxvaVio, selects it, then adds the stats screen
        // into the list container with its own back stack entry, so back closes it.
        lifecycleScope.launch {
            MainActivity.selectCategory(IxvaVio.categoryTreeFlow().first())
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container_list, IxvaVioStatsPreferenceFragment.newInstance(), "track_stats_fragment")
                .addToBackStack("track_stats_fragment")
                .commit()
        }
    }

    /**
     * Receives tracking data from the service LiveData registered in tryRegisterObservers and
     * redraws the map from it.
     */
    override fun onChanged(trackingData: TrackingData?) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onChanged(). TrackingData Changed")
        // False when the service is unbound, which disables the throttle and clears the drawn
        // track below.
        val isTrackingActive = ixvaVioService?.isActive() ?: false

        templateMode = trackingSettings.templateMode()
        val showRouteCourseProjection =
            NavigationFeature.isEnabled(requireContext()) && templateMode == TemplateMode.NAVIGATION

        // While recording, updates closer together than 5000 ms on large screens or 1000 ms
        // otherwise are dropped; e.g. on a large screen an update 3000 ms after the last one is
        // skipped. Updates while not recording always pass.
        val lastUpdateInterval = System.currentTimeMillis() - lastUpdateTime
        val skipInterval = if (isLargeScreenMode()) 5000 else 1000
        if (isTrackingActive && lastUpdateInterval < skipInterval) {
            DebugLog.log(IxvaVioModuleFragment::class.java.name, "Skipping track update, last update was $lastUpdateInterval ago")
            return
        }

        lastUpdateTime = System.currentTimeMillis()
        // Stored only after the throttle, so trackingData is the last drawn value.
        this.trackingData = trackingData
        updateTitleFromSettings()

        val plannedRoute: GeoJsonFeatureCollection? = trackingData?.templateRoute()
        val track = trackingData?.track()

        // Drawing happens only for an existing track during an active recording; ooiId follows the
        // track so captured photos attach to it.
        if (track != null && isTrackingActive) {
            ooiId = track.id

            // Only show photo button on devices with camera
            if (context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == true) {
                if (cameraButton?.isEnabled == false) {
                    cameraButton?.alpha = 1f
                    cameraButton?.isEnabled = true
                }
            } else {
                cameraButton?.visibility = View.GONE
            }

            // Markers are keyed by snippet: track images first, then waypoints; putAll replaces a
            // value whose key is already present.
            val geoJsonMarkers = track.images.map { image ->
                (image as OoiSnippet) to MapFeatureFactory.createImageMarker(requireContext(), image, GeoJsonStyle.GEOJSON_TRACKING_IMAGE_ICONS)
            }.toMap().toMutableMap()
            geoJsonMarkers.putAll(WaypointSnippets.fromWaypoints(requireContext(), track.waypoints).map {
                it to MapFeatureFactory.createSnippetMarker(requireContext(), it)
            }.toMap())

            // Draw tracking gpx trace
            val geoJsonFeatures = MapFeatureFactory.createTrack(requireContext(), track, GeoJsonStyle.GEOJSON_TRACKING)?.toMutableList()
                ?: mutableListOf()

            if (plannedRoute != null) {
                val context = context
                // Developer mode: draw debug features of the planned route separately
                val templateSegments = if (context != null && PreferenceManager.getDefaultSharedPreferences(context).let { preferences ->
                        preferences.getBoolean(context.getString(NavR.string.preference_key_app_developer_mode_active), false)
                            && preferences.getString(context.getString(NavR.string.preference_key_app_developer_navigation_server), "")
                            .equals(context.getString(NavR.string.preference_value_app_developer_navigation_server_essem))
                    }
                ) {
                    val debugFeatures = RouteDebugUtils.debugFeatures(plannedRoute)
                    // Each debug feature is wrapped in a single-route segment and styled
                    // separately; mapNotNull drops features createSegment cannot build, and
                    // flatten merges the resulting lists.
                    geoJsonFeatures.addAll(debugFeatures.mapNotNull { feature ->
                        MapFeatureFactory.createSegment(
                            requireContext(),
                            Segment.builder()
                                .routes(listOf(GeoJsonFeatureCollection.builder().features(listOf(feature)).build()))
                                .build(),
                            "#FF8400",
                            GeoJsonStyle.GEOJSON_SINGLE
                        )
                    }.flatten())
                    // The template drawn below excludes the debug features, so they are not drawn
                    // twice.
                    plannedRoute.newBuilder().features(plannedRoute.features.filter { !debugFeatures.contains(it) }).build()
                } else {
                    plannedRoute
                }

                // Draw planned route
                geoJsonFeatures.addAll(MapFeatureFactory.createTemplate(templateSegments))

                if (showRouteCourseProjection) {
                    // Show markers for the crossing features of the planned route
                    geoJsonMarkers.putAll(WaypointSnippets.fromCrossingFeatures(requireContext(), plannedRoute.features.filter {
                        NavigationUtils.isCrossingFeature(it, null)
                    }).map {
                        // Crossing markers carry no map feature, so their value in the marker map
                        // is null.
                        Pair(it, null)
                    }.toMap())
                }

                // Draw route projection course
                routeCourse?.let { course ->
                    val isDeveloperModeActive = OAApplication.appSettings(context)?.isDeveloperModeActive() ?: false

                    // The beeline from raw to matched location is drawn only when off route, or
                    // always in developer mode.
                    if (!course.onRoute || isDeveloperModeActive) {
                        val routeCourseSegments = MapFeatureFactory.createBeeline(
                            LocationConverter.toApiLocation(course.locationMatch.rawLocation),
                            LocationConverter.toApiLocation(course.locationMatch.matchedLocation),
                            course.onRoute
                        )

                        geoJsonFeatures.addAll(routeCourseSegments)
                    }
                }
            }

            // Update map view controller
            val geoJsonCollectorData = mapOf(track to geoJsonFeatures.toList())
            mapViewModel().setMarkers(geoJsonMarkers)
            mapViewModel().setTracks(geoJsonCollectorData)

        } else {
            // Without an active track, photos are blocked: no parent id and a dimmed, disabled
            // camera button.
            ooiId = null
            cameraButton?.alpha = 0.5f
            cameraButton?.isEnabled = false
        }

        // Also runs when a track exists but recording is inactive, so a finished track is not left
        // on the map.
        if (!isTrackingActive) {
            mapViewModel().clearTrack()
        }
    }

    override fun handleIntentData(intentData: Bundle): Boolean {
        // A template is loaded only when both id and mode are present, and such templates are
        // never deleted after loading.
        val templateId = intentData.getString("template_id")
        val templateMode = intentData.getSerializable("template_mode") as? TemplateMode
        if (templateId != null && templateMode != null) {
            ixvaVioService?.loadTemplate(templateMode, templateId, deleteTemplate = false)
        }

        // A stop action from an intent is forwarded to the service as a STOP intent, so it works
        // even while this fragment is not bound.
        if (intentData.getString("intent_action") == "com.zendelix.showcase.STOP_TRACK_RECORDING_INTENT_ACTION") {
            IxvaVioService.createIntent(requireContext(), IxvaVioService.Action.STOP).run {
                requireContext().startService(this)
            }
        }

        return super.handleIntentData(intentData)
    }

    override fun onDialogButtonClicked(fragment: AlertDialogFragment, which: Int) {
        super.onDialogButtonClicked(fragment, which)
        // Dispatches by dialog tag; tags not listed here fall through to TrackingPermissionHelper,
        // which sees every click.
        when (fragment.tag) {
            "camera_not_logged_in_dialog" -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ModuleNavigation.showLogin(this, tag = "login_dialog")
                }
            }

            "battery_usage_restricted_dialog" -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(Intents.batteryOptimizationSettings(requireContext()))
                }
            }

            "track_recorder_nav_error" -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // After a failed navigation load, "start" restarts the recorder in TEMPLATE
                    // mode with the same template and starts it directly; the module route is
                    // tried first and the fragment is pushed directly only if that fails.
                    val ixvaVioFragment = newInstanceWithTemplate(
                        requireContext(),
                        TemplateMode.TEMPLATE,
                        ixvaVioService?.templateId(),
                        deleteTemplateTour = false,
                        startDirectly = true
                    )
                    val intent = Intent()
                    ixvaVioFragment.arguments?.let { intent.putExtras(it) }
                    if (!exitRouter.openModule(ModuleId.TRACK_RECORDER, intent)) {
                        exitRouter.navigateTo(ixvaVioFragment, null)
                    }
                }
            }

            RESUME_PROCEED_DIALOG_TAG -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Positive resumes the interrupted recording; any other button, including
                    // cancel, discards it.
                    ixvaVioService?.resume()
                } else {
                    ixvaVioService?.discardCrashedRecording()
                }
            }

            "power_save_dialog" -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(Intents.batterySaverSettings(requireContext()))
                }
            }

            PROCEED_DIALOG_TAG -> {
                // Only the negative answer stops recording; other answers keep it running.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    stopRecording()
                }
            }
        }
        TrackingPermissionHelper.onDialogButtonClicked(fragment, which)
    }

    override fun onImageUriSelected(fragment: ImagePickerFragment, uri: Uri, location: Location?): Boolean {
        // Looks up the current user first so the image can carry its author and source; returning
        // true reports that the URI is handled.
        UserHelper.currentUser(this@IxvaVioModuleFragment) {
            saveCapturedImage(location, uri, it)
        }

        return true
    }

    override fun onDeleteSegmentRequested(fragment: WaypointBottomSheetFragment, segmentId: String) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "onDeleteRequested(). SegmentId: $segmentId")
        ixvaVioService?.deleteSegment(segmentId)
    }

    override fun onWaypointEdited(
        fragment: WaypointBottomSheetFragment,
        segmentId: String?,
        title: String,
        icon: WaypointIcon,
        description: String?
    ) {
        // Without a segment id the edit applies to the service's current segment; with neither,
        // nothing is updated.
        val id = segmentId ?: ixvaVioService?.currentSegment()?.id ?: return
        ixvaVioService?.updateWaypoint(id, title, icon, description)
    }

    /**
     * Changes dialogs and the snackbar only while resumed, not being removed and before state is
     * saved; at other times the call has no effect. A stopped state also removes the snackbar.
     */
    private fun updateTrackingState(state: DataCollector.State, initialSetup: Boolean = false) {
        if (isResumed && !isRemoving && !isStateSaved) {
            dismissDialog(PROCEED_DIALOG_TAG)
            if (state == DataCollector.State.STOPPED) {
                dismissSnackbar()
            }
        }
    }

    /**
     * Opens the waypoint sheet for the track segment nearest the tapped waypoint. Selection and
     * snippet are cleared first; with no track, no segments or a non-waypoint snippet, nothing
     * opens.
     */
    private fun onEditWaypointClicked(snippet: OoiSnippet) {
        mapViewModel().clearSelection()
        hideSnippet()
        val segments = trackingData?.track()?.path?.segments ?: return
        val waypoint = ((snippet as? OtherSnippet)?.data as? WaypointSnippetData)?.waypoint ?: return
        // Picks the segment whose point has the smallest distance to the waypoint's point; for an
        // empty list minByOrNull gives null and no sheet is shown.
        val trackingSegment = segments.minByOrNull {
            it.point.distanceTo(waypoint.point)
        }
        trackingSegment?.id?.let { id ->
            showDialog(
                WaypointBottomSheetFragment.newInstance(
                    WaypointBottomSheetFragment.Origin.IXVAVIO,
                    id,
                    waypoint.title,
                    waypoint.description,
                    waypoint.icon.name
                ),
                "waypoint_bottom_sheet_dialog"
            )
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCameraButtonClick(view: View) {
        // Photos require a login: logged-in users get the image picker, others get a dialog whose
        // positive button opens login in onDialogButtonClicked.
        UserHelper.isLoggedIn(this@IxvaVioModuleFragment) { result ->
            if (result) {
                showDialog(ImagePickerFragment.newInstance(), ImagePickerFragment::class.java.name)
            } else {
                // Show login required dialog
                showDialog(
                    AlertDialogFragment.builder()
                        .title(getString(NavR.string.alert_tracking_login_before_photo_head))
                        .message(getString(NavR.string.alert_tracking_login_before_photo_text))
                        .positiveButton(getString(NavR.string.ok))
                        .negativeButton(getString(NavR.string.cancel))
                        .build(),
                    "camera_not_logged_in_dialog"
                )
            }
        }
    }

    private fun showPointerIcon(view: View): Boolean {
        // Returning true tells the view the hover event was handled.
        view.pointerIcon = PointerIcon.getSystemIcon(view.context, PointerIcon.TYPE_HAND)
        return true
    }

    /**
     * Creates an image item for the current track and hands it to the service. While recording has
     * started it is placed at the last recorded coordinate; otherwise at the picker's location,
     * then the last known device location, or with no point when neither exists.
     */
    private fun saveCapturedImage(location: Location?, uri: Uri, user: User?) {
        val parentId = ooiId ?: return
        val imageLocation = if (ixvaVioService?.currentState() == DataCollector.State.STARTED) {
            trackingData?.track()?.path?.asGeoJson()?.joinedCoordinates()?.lastOrNull()
        } else {
            location?.let { LocationConverter.toApiLocation(it) }
                ?: LocationUtils.lastKnownLocation(context)?.let { LocationConverter.toApiLocation(it) }
        }

        // The repository builds the new item from this bundle, linking it to the chosen URI and
        // the current track as parent.
        val images = RepositoryManager.instance(context).images
        val bundle = Bundle().apply {
            putString("image_uri", uri.toString())
            putString("parent_id", parentId)
        }
        val image = images.newItem(bundle).newBuilder()
            .point(imageLocation)
            .addRelation(ImageSnippet.Relation.IS_GALLERY)
            .meta(Meta.builder().author(user?.meta?.author).source(user?.meta?.source).build())
            .build()
        // Creation runs asynchronously with no result listener, so a failure is not reported to
        // this screen.
        images.create(image).async(null)

        // Refused or unbound images are buffered and handed over on the next service connection.
        if (ixvaVioService?.addImage(image) != true) {
            pendingImages.add(image)
        }
        Toast.makeText(requireContext(), NavR.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
    }

    private fun showNavigationEndedToast() {
        Toast.makeText(requireContext(), getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID), Toast.LENGTH_LONG).show()
    }

    /**
     * Starting as well as binding keeps the service alive after unbinding. startService can throw,
     * for example IllegalStateException when background starts are not allowed; the error is
     * logged and the caller continues.
     */
    private fun startIxvaVioService() {
        activity?.let {
            try {
                it.startService(Intent(it, IxvaVioService::class.java))
            } catch (exception: Exception) {
                exception.printStackTrace()
                OA.sharedConfiguration?.logger?.e(it::class.java.simpleName, "startService() failed", exception)
            }
        }
    }

    /**
     * Creates the snackbar once, with a bottom margin of 8 dp plus the navigation bar height (at
     * density 2 and a 48 px bar: 16 + 48 = 64 px); later calls update text and progress in place.
     * Returns null when there is no view.
     */
    private fun showSnackbar(text: String, showProgress: Boolean): Snackbar? {
        if (snackbar == null) {
            snackbar = view?.let {
                UiHelpers.createSnackbar(
                    requireContext(),
                    it,
                    text,
                    showProgress,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
                        + ScreenUtils.navigationBarHeight(activity), true
                )
            }?.apply {
                // Elevation 0 keeps the snackbar flat against the map content.
                view.elevation = 0f
            }
        } else {
            UiHelpers.updateSnackbar(snackbar!!, text, showProgress)
        }

        return snackbar
    }

    private fun dismissSnackbar() {
        snackbar?.dismiss()
        snackbar = null
    }

    private fun showTtsInstallDialog() {
        // Offers voice data installation as a yes/no dialog under TAG_INSTALL_TTS_DATA.
        AlertDialogFragment.builder()
            .message(getString(NavR.string.voice_output_missing_package))
            .positiveButton(getString(NavR.string.yes))
            .negativeButton(getString(NavR.string.no))
            .build()
            .also {
                it.show(childFragmentManager, TAG_INSTALL_TTS_DATA)
            }
    }

    private fun requestStartRecordingWithCategory(trackingCategory: CategoryTree? = null) {
        // The login check reports asynchronously; the recording decision happens in its callback.
        UserHelper.isLoggedIn(this@IxvaVioModuleFragment) { loggedIn ->
            tryStartRecording(trackingCategory, loggedIn)
        }
    }

    private fun tryStartRecording(trackingCategory: CategoryTree?, loggedIn: Boolean) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "tryStartRecording(). LoggedIn: $loggedIn")
        // Without login a knowledge page with a login action is shown, and recording does not
        // start.
        if (!loggedIn) {
            ModuleNavigation.showKnowledgePage(
                this@IxvaVioModuleFragment,
                KnowledgePageFragment.Data(ModuleNavigation.KnowledgePage.WIZARD_PAGE3, KnowledgePageFragment.Action.LOGIN)
            )
            return
        }

        val onboardingPreferences = OnboardingPreferences(requireContext().applicationContext)

        // The map lock page appears once and recording continues, while the device-specific
        // settings page from DeviceUtils also appears once but ends this attempt, so the user has
        // to press record again.
        if (trackingSettings.isMapLockEnabled() && onboardingPreferences.shouldShow("map_lock_cycling_knowledge_page")) {
            ModuleNavigation.showKnowledgePage(
                this@IxvaVioModuleFragment,
                KnowledgePageFragment.Data(ModuleNavigation.KnowledgePage.MAP_LOCK_CYCLING, KnowledgePageFragment.Action.MAP_LOCK)
            )
            onboardingPreferences.markShown("map_lock_cycling_knowledge_page")
        }

        if (DeviceUtils.isHuawei(requireContext()) && onboardingPreferences.shouldShow("help_page_huawei_tracking")) {
            ModuleNavigation.showKnowledgePage(
                this@IxvaVioModuleFragment,
                KnowledgePageFragment.Data(ModuleNavigation.KnowledgePage.HUAWEI_SETTINGS, KnowledgePageFragment.Action.OPEN_HUAWEI_SETTINGS)
            )
            onboardingPreferences.markShown("help_page_huawei_tracking")
            return
        }

        checkRecordingPrerequisites(trackingCategory, shouldStartRecording = true)
    }

    /**
     * Returns true only if all checks pass. Missing permissions trigger a request and return
     * false, with onRequestPermissionsResult retrying. A device without GPS shows a toast and may
     * still start, yet returns false. A known location outside the project bounds, power save mode
     * or background restriction returns false.
     */
    private fun checkRecordingPrerequisites(trackingCategory: CategoryTree? = null, shouldStartRecording: Boolean): Boolean {
        if (LocationPermissions.checkOrRequest(this) && TrackingPermissionHelper.checkPermissions(this)) {
            if (!LocationUtils.hasGps(requireContext())) {
                Toast.makeText(context, NavR.string.no_build_in_GPS, Toast.LENGTH_LONG).show()
                if (shouldStartRecording) {
                    startRecording(trackingCategory)
                }
            } else {
                val currentLocation = LocationUtils.lastKnownLocation(context)
                // With no last known location the bounds check is skipped and recording may
                // proceed.
                if (currentLocation != null && !ProjectBounds.contains(context, LocationConverter.toApiLocation(currentLocation))) {
                    Toast.makeText(context, NavR.string.alert_ixvavio_not_in_project_bounds, Toast.LENGTH_LONG).show()
                    return false
                }

                val pm = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                val am = activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                if (pm.isPowerSaveMode) {
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(getString(NavR.string.alert_power_saving_head))
                            .message(getString(NavR.string.alert_power_saving_text))
                            .positiveButton(getString(NavR.string.settings))
                            .neutralButton(getString(NavR.string.cancel))
                            .build(),
                        "power_save_dialog"
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am.isBackgroundRestricted) {
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(getString(NavR.string.alert_power_saving_head))
                            .message(getString(NavR.string.trackrecording_alertrestricted_text))
                            .positiveButton(getString(NavR.string.settings))
                            .neutralButton(getString(NavR.string.cancel))
                            .build(),
                        "battery_usage_restricted_dialog"
                    )
                } else {
                    if (shouldStartRecording) {
                        startRecording(trackingCategory)
                    }

                    return true
                }
            }
        }

        return false
    }

    private fun startRecording(trackingCategory: CategoryTree?) {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "startRecording()")
        // A start from PAUSED is a resume, so it is not counted as a new recording in analytics.
        if (ixvaVioService?.currentState() != DataCollector.State.PAUSED) {
            Analytics.trackRecordingStarted(UiHelpers.screenInfo(requireActivity()))
        }
        // Follow mode is turned on before starting, so the map tracks the user from the first fix.
        startFollowModeIfNone()
        ixvaVioService?.start(trackingCategory)
    }

    private fun pauseRecording() {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "pauseRecording()")
        ixvaVioService?.pause()
    }

    private fun stopRecording() {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "stopRecording()")
        Analytics.trackRecordingStopped()
        ixvaVioService?.stop()
    }

    private fun startFollowModeIfNone() {
        // Only a map in NONE is switched to FOLLOW; any other tracking mode the user chose is
        // kept.
        withMapController { mapController ->
            if (mapController.currentTrackingMode() == TrackingMode.NONE) {
                mapController.applyTrackingMode(TrackingMode.FOLLOW)
            }
        }
    }

    /**
     * Wires the fragment to a bound service; returns at once while unbound. It may run from both
     * onServiceConnected and onResume, so the one-shot launch arguments are consumed as they are
     * read.
     */
    private fun tryRegisterObservers() {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName
                            , "tryRegisterObservers() called. Is Service null: ${ixvaVioService == null}")
        val service = ixvaVioService ?: return
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "service.isActive: ${service.isActive()}, service.state: ${service.currentState()}")
        // Launch extras nested under "intent_data" are merged into the top-level arguments and the
        // nested bundle removed, so a later call does not merge them again.
        if (arguments?.getBundle("intent_data") != null) {
            arguments?.putAll(arguments?.getBundle("intent_data"))
            arguments?.remove("intent_data")
        }

        val templateMode = arguments?.getSerializable("template_mode") as? TemplateMode ?: TemplateMode.NONE
        val templateId = arguments?.getString("template_id")
        val templateShareToken = arguments?.getString("template_share_token")
        val deleteTemplate = arguments?.getBoolean("delete_template") ?: false
        val startDirectly = arguments?.getBoolean("start_directly") ?: false

        // These keys are removed after reading, so a later call does not load the template again
        // or start directly a second time.
        arguments?.remove("start_directly")
        arguments?.remove("template_mode")
        arguments?.remove("template_id")
        arguments?.remove("delete_template")

        val route = null
        // Only affects the loading snackbar text, which names navigation when guidance starts
        // directly.
        val startRouteGuidance = startDirectly && templateMode == TemplateMode.NAVIGATION

        withMapController { mapController ->
            OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "attachExternalLocationSource()")
            // The map takes its locations from the service, bound to the view lifecycle so the
            // attachment ends with the view.
            mapController.attachExternalLocationSource(safeViewLifecycleOwner, service.locationSource())
        }

        if (startDirectly) {
            // Only checks prerequisites; a failing check shows its toast or dialog, while starting
            // is left to the service through the startDirectly flag passed below.
            checkRecordingPrerequisites(shouldStartRecording = false)
        }

        // This fragment is the observer, so updates arrive in onChanged.
        service.trackingData(route, startDirectly).observe(safeViewLifecycleOwner, 1000L, this)

        if (templateId != null) {
            service.loadTemplate(templateMode, templateId, templateShareToken, deleteTemplate)
        }

        service.events().observe(safeViewLifecycleOwner) { ixvaVioEvent ->
            if (!ixvaVioEvent.consume()) return@observe
            when (ixvaVioEvent.type()) {
                // EDIT_TRACK opens the track editor for the event's track, passing the current
                // track id and default category; an event without a track id is ignored.
                Event.Type.EDIT_TRACK -> {
                    ixvaVioEvent.trackId()?.let { trackId ->
                        exitRouter.navigateTo(
                            TrackEditorModuleFragment.newInstance(
                                trackId,
                                TrackEditorModuleFragment.Origin.TRACK_RECORDER,
                                true,
                                ixvaVioService?.currentTrackId(),
                                trackingSettings.defaultCategory()
                            ), null
                        )
                    }
                }
            }
        }

        // IDLE clears the loading snackbar, BUSY shows it with progress, and ERROR or a null state
        // shows an offline dialog plus a snackbar with a reload action; each case also refreshes
        // the navigation items.
        service.templateLoadingState().observe(safeViewLifecycleOwner) { state ->
            when (state) {
                MapViewModel.LoadingState.IDLE -> {
                    dismissSnackbar()
                    navigationItemController?.update()
                }

                MapViewModel.LoadingState.BUSY -> {
                    showSnackbar(getString(if (startRouteGuidance) NavR.string.nav_loading_navigation_template else NavR.string.nav_loading_template), true)
                    navigationItemController?.update()
                }

                MapViewModel.LoadingState.ERROR, null -> {
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(resources.getString(NavR.string.nav_loading_offline_header))
                            .message(resources.getString(NavR.string.nav_loading_offline))
                            .positiveButton(resources.getString(R.string.start))
                            .negativeButton(resources.getString(NavR.string.cancel))
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .build(),
                        "track_recorder_nav_error"
                    )
                    showSnackbar(getString(NavR.string.nav_loading_error), false)
                    navigationItemController?.update()

                    // The action is attached after showSnackbar returns the instance; tapping it
                    // dismisses the snackbar and asks the service to reload the template.
                    snackbar?.setAction(NavR.string.action_try_reload) {
                        dismissSnackbar()
                        service.reloadTemplate()
                    }
                }
            }
        }

        // The service's mode is applied only when the map already follows and the mode differs, so
        // a map switched to NONE is not forced back into tracking.
        service.trackingMode().observe(safeViewLifecycleOwner) { trackingMode ->
            withMapController { mapController ->
                if (mapController.currentTrackingMode() != TrackingMode.NONE && trackingMode != mapController.currentTrackingMode()) {
                    mapController.applyTrackingMode(trackingMode)
                }
            }
        }

        // A non-null interrupted recording shows a dialog that cannot be cancelled, so the user
        // must resume or discard it in onDialogButtonClicked.
        service.crashedTracking().observe(safeViewLifecycleOwner) {
            if (it == null) {
                return@observe
            }

            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(NavR.string.alert_continue_tracking_title))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .message(getString(NavR.string.alert_continue_tracking_text))
                    .positiveButton(getString(NavR.string.yes))
                    .negativeButton(getString(NavR.string.no))
                    .build(),
                RESUME_PROCEED_DIALOG_TAG
            )
        }
    }

    private fun updateTitleFromSettings() {
        // A missing template mode is treated as NONE, which gives the tracking title.
        updateTitleForTemplateMode(
            trackingSettings.templateMode() ?: TemplateMode.NONE
        )
    }

    private fun updateTitleForTemplateMode(templateMode: TemplateMode) {
        setToolbarTitle(
            getString(
                if (templateMode == TemplateMode.NAVIGATION) {
                    NavR.string.nav_start_short
                } else {
                    NavR.string.notification_channel_tracking
                }
            )
        )
    }

    private fun bindIxvaVioService() {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "bindService() called")
        // The service is started before binding so it outlives the binding; BIND_AUTO_CREATE
        // creates it if needed.
        startIxvaVioService()
        requireActivity().let {
            it.bindService(Intent(it, IxvaVioService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindIxvaVioService() {
        OA.sharedConfiguration?.logger?.d(IxvaVioModuleFragment::class.java.simpleName, "unbindService() called")

        // Listeners are removed here because onServiceDisconnected does not run on unbindService.
        // The service is stopped only when it is not recording, so an active recording keeps
        // running in the background.
        requireActivity().let {
            it.unbindService(serviceConnection)
            ixvaVioService?.let { service ->
                service.removeDataCollectorListener(this@IxvaVioModuleFragment)
                service.removeRouteCourseListener(this@IxvaVioModuleFragment)
                if (!service.isActive()) {
                    it.stopService(Intent(it, IxvaVioService::class.java))
                }
            }
        }

        // Cleared whether or not a connection had arrived, so calls after onStop are ignored.
        ixvaVioService = null
    }

    private fun startRecordingIfGranted(granted: Boolean) {
        // Only a grant retries; a denial leaves recording stopped without further messages.
        if (granted) {
            lifecycleScope.launch {
                requestStartRecordingWithCategory()
            }
        }
    }

    /**
     * Applies the given map style option when the map controller is delivered.
     */
    class MapResultListener<T>(private val mapStyle: MapStyleOption) : ResultListener<MapBoxFragment.MapController> {

        override fun onResult(t: MapBoxFragment.MapController) {
            t.setStyleOption(mapStyle)
        }
    }

    companion object {
        private const val TAG = "IxvaVioModuleFragment"
        private const val PROCEED_DIALOG_TAG = "proceed_with_tracking_dialog"
        private const val RESUME_PROCEED_DIALOG_TAG = "resume_crashed_tracking_dialog"
        private const val STATE_TRACKING_MODE = "state_tracking_mode"
        private const val STATE_FAB_CAMERA_ENABLED = "state_fab_camera_enabled"
        private const val TAG_INSTALL_TTS_DATA = "install_tts_data_dialog"
        private const val EXTRA_STATE_VISIBLE_ELEVATION_PROFILE_PAGE_INDEX = "state_visible_elevation_profile_page_index"

        /**
         * Creates the recorder without a template.
         */
        @JvmStatic
        fun newInstance(context: Context): IxvaVioModuleFragment {
            return newInstanceWithTemplate(context)
        }

        @JvmStatic
        fun newInstanceWithTemplate(
            context: Context,
            templateMode: TemplateMode? = TemplateMode.NONE,
            templateId: String? = null,
            templateShareToken: String? = null,
            deleteTemplateTour: Boolean = false,
            startDirectly: Boolean = false
        ): IxvaVioModuleFragment {
            // Resolves the launch mode: no template id always means NONE, an id with a null mode
            // means NAVIGATION, and NAVIGATION becomes TEMPLATE when the navigation feature is
            // off. For example, an id with a null mode and navigation disabled stores TEMPLATE.
            val mode = if (templateId == null) {
                TemplateMode.NONE
            } else {
                templateMode ?: TemplateMode.NAVIGATION
            }
            // Navigation is only available if the feature is enabled, otherwise the template is shown
            val resolvedMode = if (!NavigationFeature.isEnabled(context) && mode == TemplateMode.NAVIGATION) {
                TemplateMode.TEMPLATE
            } else {
                mode
            }
            val bundle = Bundle()
            bundle.putSerializable("template_mode", resolvedMode)
            bundle.putString("template_id", templateId)
            bundle.putString("template_share_token", templateShareToken)
            // Deletion is requested only when there is a template to delete.
            bundle.putBoolean("delete_template", deleteTemplateTour && templateId != null)
            bundle.putBoolean("start_directly", startDirectly)
            return IxvaVioModuleFragment().apply {
                arguments = bundle
            }
        }
    }
}
