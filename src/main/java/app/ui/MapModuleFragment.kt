/*
 * Hosts a map screen and coordinates the map host, a hidden child "snippet card" fragment, an
 * elevation profile with mode chips, a status banner and a spot-heights banner. Map data from
 * MapViewModel.events is turned into overlays in onMapDataChanged and applied to the map.
 * MapViewModel.overlays feeds the snippet card in updateSnippetsOnMap, and MapViewModel.target
 * moves the camera. The mapSnippetShown flag is set when the card opens and cleared when it
 * closes; it drives bottom padding and navigation-bar visibility in getUiConfig and is kept in the
 * saved state. onViewCreated must find the views and add the card before onActivityCreated runs,
 * because the overlay observer is registered only when a card exists. The map host only talks to
 * this fragment between onStart and onStop.
 */
package app.ui

import alert.AlertDialogFragment
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper
import com.zendelix.showcase.buddybeacon.sendBuddyBeacon
import com.zendelix.showcase.buddybeacon.BuddyBeaconNavigation
import com.zendelix.sdk.objects.ooi.ElevationProfileMode
import com.zendelix.sdk.objects.ooi.ElevationProfileModeConfig
import com.zendelix.showcase.content.verbose.views.elevationprofile.GradientWayInfoTask
import com.zendelix.showcase.content.verbose.views.elevationprofile.ModeChipView
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileMapListener
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.ThemeUtils
import com.zendelix.showcase.framework.views.RecommendedFilterBarView
import com.zendelix.showcase.map.ClusterMapSnippetBottomSheet
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.MapSpotHeightsBannerView
import com.zendelix.showcase.map.MapStatusBannerView
import detail.DetailActionHandler
import detail.DetailFragment
import dialogs.confirm
import dialogs.requireLogin
import app.feature.FeatureChecker
import gallery.ImageGalleryFragment
import gettingthere.GettingThereHelper
import kotlinx.coroutines.launch
import dh.LayerSelectionFragment
import app.map.MapSettings
import app.map.MapStyleOption
import navigation.ModuleUiState
import navigation.navigateToPoint
import app.actions.openSnippet
import navigation.showLoginRequired
import navigation.showNavigationActions
import overlay.SnippetOverlays
import routeplanner.MapSnippetBackStackListener
import routeplanner.RoutePlannerUtils
import app.snippet.SnippetListFragment
import state.ModuleUiConfig
import mapview.TrackingMode
import userpicker.UserPickerFragment
import util.boundsToBoundingBox
import util.hasSnippetData
import util.isFragmentAlive
import util.latLngToApiLocation
import util.locationToApiLocation
import util.observeDebounced
import viewmodel.CameraViewModel
import app.viewmodel.CurrentUserStore
import app.viewmodel.MapViewModel
import java.util.concurrent.atomic.AtomicReference

/**
 * Base fragment for modules that contain a map.
 */
open class MapModuleFragment : BaseModuleFragment(), MapSnippetFragment.MapSnippetListener,
    MapFragment.MapFragmentListener, SnippetListFragment.OoiListListener,
    AlertDialogFragment.ConfirmDialogListener, MapStatusBannerView.StatusBannerListener,
    DetailFragment.DetailListener {

    /**
     * Scoped to this fragment, so each map module instance keeps its own selection, overlays and
     * target.
     */
    val mapViewModel: MapViewModel by viewModels()

    /**
     * Shared across the activity, so a camera position saved under screenKey outlives this
     * fragment and can be read back after it is recreated.
     */
    val cameraViewModel: CameraViewModel by activityViewModels()

    /**
     * Found in onViewCreated and stays null when the layout has no such view, so every use goes
     * through a null-safe call.
     */
    var elevationProfileView: OoiElevationProfileView? = null
        private set
    var recommendationsFilterBar: RecommendedFilterBarView? = null
        private set

    /**
     * Set to null in onActivityCreated after removal from the hierarchy when buddy beacon and
     * audioguide are both disabled; every later call on it then does nothing.
     */
    var statusBanner: MapStatusBannerView? = null
        private set
    var spotHeightsBanner: MapSpotHeightsBannerView? = null
        private set
    /**
     * True only while the spot-heights banner has replaced a visible status banner.
     * getSnippetInfoView sets it and hideSpotHeights clears it and shows the banner again.
     */
    private var statusBannerHidden = false

    private var modeChipView: ModeChipView? = null
    /**
     * Filled asynchronously by showElevationProfile and read by the gradient mode of the chip
     * listener; it stays empty until the first load finishes.
     */
    private var elevationProfileModeConfigs: List<ElevationProfileModeConfig> = emptyList()

    private var mapSnippetFragment: MapSnippetFragment? = null
    /**
     * Set in onMapSnippetShown and cleared in onMapSnippetClosed. It decides map bottom padding,
     * bottom navigation and navigation-bar behaviour, and is saved under
     * KEY_MAP_SELECTED_SNIPPET_SHOWN.
     */
    private var mapSnippetShown = false
    var mapSnippetContainer: View? = null
        private set
    /**
     * Kept so that onDestroyView removes exactly the listener instance added for the current view.
     */
    private var snippetBackStackListener: FragmentManager.OnBackStackChangedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On first creation the bundle is null, so the card counts as not shown.
        mapSnippetShown =
            savedInstanceState != null && savedInstanceState.getBoolean(KEY_MAP_SELECTED_SNIPPET_SHOWN, false)
    }

    /**
     * Inflated with attachToRoot false because the fragment manager attaches the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(com.zendelix.alpeadriatrail.R.layout.fragment_map_module, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A restore happens only when a subclass enables shouldRestoreCamera and the
        // activity-scoped store holds a position for screenKey.
        val position = if (shouldRestoreCamera()) cameraViewModel.get(screenKey) else null
        if (position != null) {
            // Waits until the lifecycle is resumed, after onStart has attached to the map host,
            // then moves the camera. Subclasses get onCameraRestored(true) from the move callback,
            // so only after the move finishes. Without a saved position they get
            // onCameraRestored(false) at once.
            lifecycleScope.launch {
                lifecycle.withResumed {
                    withMapInteraction { mapInteraction ->
                        mapInteraction.moveCamera(position, true) { _, _ ->
                            onCameraRestored(true, savedInstanceState)
                        }
                    }
                }
            }
        } else {
            onCameraRestored(false, savedInstanceState)
        }

        view.findViewById<View>(com.zendelix.alpeadriatrail.R.id.map_snippets_fragment_container)
            ?.let { container ->
                mapSnippetContainer = container
                // After recreation the child manager already holds the snippet fragment under this
                // tag. Reusing it avoids adding a second copy to the same container. One a tap close
                // removed is only kept by its back stack entry and is not reused.
                mapSnippetFragment =
                    (childFragmentManager.findFragmentByTag(MAP_SNIPPET_FRAGMENT_TAG) as? MapSnippetFragment)?.takeIf { it.isAdded }

                // A card is created only when none could be reused and this fragment is still
                // alive.
                if (mapSnippetFragment == null && isFragmentAlive(this)) {
                    addMapSnippetFragment(container)
                }

                // The listener is registered on every view creation, including when an existing
                // snippet fragment was reused, and removed with the view.
                snippetBackStackListener = MapSnippetBackStackListener(this).create(MAP_SNIPPET_FRAGMENT_TAG)
                    .also { childFragmentManager.addOnBackStackChangedListener(it) }
            }

        // joinElevationProfile inserts the chip view into the profile's parent, so it needs the
        // inflated hierarchy that exists only at this point.
        elevationProfileView = view.findViewById(com.zendelix.alpeadriatrail.R.id.elevation_profile_view)
        elevationProfileView?.let { joinElevationProfile(it) }
        recommendationsFilterBar = view.findViewById(com.zendelix.alpeadriatrail.R.id.recommendations_filter_bar)
        statusBanner = view.findViewById(com.zendelix.alpeadriatrail.R.id.feature_status_view)
        spotHeightsBanner = view.findViewById(com.zendelix.alpeadriatrail.R.id.map_spot_height_view)

        // Sets the first theme from the current map style; onMapLegendLoaded updates it once the
        // selected map's legend arrives.
        withMapInteraction {
            applyMapTheme(it.isDarkStyle())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Debounced by getSnippetDebounceMillis (250 ms unless a subclass overrides it), so a
        // burst of data events leads to a single overlay rebuild.
        observeDebounced(mapViewModel.events, safeViewLifecycleOwner, getSnippetDebounceMillis()) {
            onMapDataChanged(it)
        }

        // Registered only when onViewCreated produced a card. If the layout has no card container,
        // overlays never reach a card. The 1000 ms debounce is fixed and does not follow
        // getSnippetDebounceMillis.
        if (mapSnippetFragment != null) {
            observeDebounced(mapViewModel.overlays, safeViewLifecycleOwner, 1000L) { overlays ->
                updateSnippetsOnMap(overlays)
            }
        }

        mapViewModel.target.observe(safeViewLifecycleOwner) { target ->
            onMapTargetChanged(target)
        }

        // With both features off, the banner is taken out of the layout for good. Otherwise every
        // emission of the current user re-evaluates whether it can be used.
        if (!resources.getBoolean(R.bool.buddy_beacon__enabled) && !resources.getBoolean(R.bool.audioguide__enabled)) {
            (statusBanner?.parent as? ViewGroup)?.removeView(statusBanner)
            statusBanner = null
        } else {
            CurrentUserStore.getUser(this).observe(safeViewLifecycleOwner) { user ->
                updateStatusBanner(user)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with detach in onStop, so map host callbacks reach this fragment only while it is
        // started.
        mapHost()?.attach(this)
    }

    override fun onStop() {
        super.onStop()
        mapHost()?.detach(this)
    }

    override fun onResume() {
        super.onResume()

        // A locked map has location tracking switched off on every resume.
        if (isMapLocked()) {
            setLocationTracking(false)
        }

        // While the layer selection is shown, the visible profile and banner are hidden with alpha
        // 0. The FULLSCREEN_DISABLED branch of onMapEvent restores only views whose alpha is 0.
        if (isFragmentShown(LayerSelectionFragment::class.java.name)) {
            elevationProfileView?.let {
                if (it.visibility == View.VISIBLE) {
                    it.alpha = 0f
                    it.visibility = View.GONE
                }
            }

            statusBanner?.let {
                if (it.visibility == View.VISIBLE) {
                    it.alpha = 0f
                    it.visibility = View.GONE
                }
            }
        }
    }

    override fun onDestroyView() {
        // Skipped during a configuration change; in that case onSaveInstanceState, which also
        // calls saveCameraPosition, stores the position.
        if (!requireActivity().isChangingConfigurations) {
            saveCameraPosition()
        }
        // Removed with the view because onViewCreated adds a fresh listener each time the view is
        // created.
        snippetBackStackListener?.let { childFragmentManager.removeOnBackStackChangedListener(it) }

        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persists the card flag read back in onCreate and stores the camera in the
        // activity-scoped view model.
        outState.putBoolean(KEY_MAP_SELECTED_SNIPPET_SHOWN, mapSnippetShown)
        saveCameraPosition()

        super.onSaveInstanceState(outState)
    }

    //region Show snippets
    fun showMapSnippet(
        snippet: OoiSnippet,
        zoomToBounds: Boolean = false
    ): Boolean {
        // Returns false when there is no card (no container in the layout) or the card declines
        // the snippet; callers then fall back to mapViewModel.selectSnippet.
        return mapSnippetCard()?.showSnippet(snippet, zoomToBounds) ?: false
    }

    fun handleGeoJsonMarkerClick(fragment: MapFragment, snippet: OoiSnippet, zoomToBounds: Boolean = true) {
        // Image snippets open the gallery with that single image instead of the card.
        if (snippet.type === OoiType.IMAGE) {
            navigationDelegate.showFragment(
                ImageGalleryFragment.newInstance(CollectionUtils.wrap(snippet as ImageSnippet)),
                null
            )
            return
        }

        val mapSnippetFragment = mapSnippetCard()
        // A card that declines the marker's snippet leads to selection through the view model.
        // Without any card nothing happens.
        if (mapSnippetFragment != null && !mapSnippetFragment.showSnippetFromMarker(snippet, zoomToBounds)) {
            mapViewModel.selectSnippet(snippet)
        }
    }
    //endregion

    /**
     * Hides the spot heights banner and shows the status banner again if it was hidden for it.
     */
    fun hideSpotHeights() {
        // Hides the spot heights first; the banner is shown again only if getSnippetInfoView hid
        // it.
        spotHeightsBanner?.visibility = View.GONE
        if (statusBannerHidden) {
            statusBannerHidden = false
            setStatusBannerVisible(true)
        }
    }

    /**
     * Mirrors the card flag rather than asking the card fragment.
     */
    val isShowingMapSnippet: Boolean
        get() = mapSnippetShown

    /**
     * Null when there is no card or the card has no selection.
     */
    val selectedSnippet: OoiSnippet?
        get() = mapSnippetFragment?.selectedSnippet()

    fun setLocationTracking(tracking: Boolean) {
        // Does nothing when no map host is attached.
        mapHost()?.setLocationTracking(tracking)
    }

    fun onRoutePlannerRequested(latLng: LatLng) {
        // Runs only when the route planner resource is enabled. It prepares map routes, closes the
        // card, and then, after the confirm dialog, centres the view model on the point with the
        // callback's boolean as fetchData.
        if (resources.getBoolean(R.bool.route_planner__enabled)) {
            RoutePlannerUtils.prepareMapRoutesIfRequired(context)
            hideMapSnippet()

            confirm(this) {
                mapViewModel.setCenter(position = latLngToApiLocation(latLng), fetchData = it)
            }
        }
    }

    //region Show/hide fragments
    fun hideMapSnippet() {
        // No-op when no card exists.
        mapSnippetFragment?.dismissSnippet(true)
    }
    //endregion

    //region Main view
    open fun shouldRestoreCamera(): Boolean {
        // With false, camera positions are neither restored in onViewCreated nor saved in
        // saveCameraPosition.
        return false
    }

    /**
     * Hook for subclasses; restored tells whether a saved camera position was applied before this
     * call.
     */
    open fun onCameraRestored(restored: Boolean, savedInstanceState: Bundle?) {
    }

    override fun onMapEvent(fragment: MapFragment, action: MapFragment.MapEvent) {
        // Events arriving after the fragment is no longer alive are ignored.
        if (!isFragmentAlive(this)) {
            return
        }

        if (action === MapFragment.MapEvent.FULLSCREEN_ENABLED) {
            // Hide the elevation profile view and the status banner view
            // while the map is expanded to fullscreen
            if (elevationProfileView?.visibility == View.VISIBLE
                && isFragmentShown(LayerSelectionFragment::class.java.name)
            ) {
                // Hidden this way only when both the profile is visible and the layer selection
                // fragment is shown; alpha 0 marks it for the FULLSCREEN_DISABLED branch.
                elevationProfileView?.alpha = 0f
                elevationProfileView?.visibility = View.GONE
            }

            // The banner stays on screen in fullscreen when the map is locked.
            if (statusBanner?.visibility == View.VISIBLE && !fragment.isMapLocked()) {
                statusBanner?.alpha = 0f
                statusBanner?.visibility = View.GONE
            }
        } else if (action === MapFragment.MapEvent.FULLSCREEN_DISABLED) {
            // Show the elevation profile view and the status banner view
            // when the map is no longer expanded to fullscreen
            if (elevationProfileView?.alpha == 0f) {
                // Only views hidden with alpha 0 by this method or onResume are restored; views
                // that were already gone for other reasons stay as they are.
                elevationProfileView?.alpha = 1f
                elevationProfileView?.visibility = View.VISIBLE
            }

            if (statusBanner?.alpha == 0f) {
                statusBanner?.alpha = 1f
                statusBanner?.visibility = View.VISIBLE
            }

            hideSnippetFragment()
        }

        // Re-evaluated after every event, fullscreen or not; a disabled banner ignores
        // setStatusBannerVisible.
        statusBanner?.isEnabled = !fragment.isMapLocked()
    }

    override fun onMapTapped(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {
        // Passes every snippet at the tapped point to the card, creating a new card first if a tap
        // close removed the old one.
        mapSnippetCard()?.showSnippets(snippets.toMutableList())
    }

    /** The snippet card that shows the next snippet: one that a tap close removed is replaced by a new one. */
    private fun mapSnippetCard(): MapSnippetFragment? {
        // isAdded == false separates a removed card from a null field. Null means no container was
        // found, and no card is created then. Example: after a tap close removed the card, the
        // next map tap adds a new one to the same container.
        if (mapSnippetFragment?.isAdded == false) mapSnippetContainer?.let { addMapSnippetFragment(it) }
        return mapSnippetFragment
    }

    private fun addMapSnippetFragment(container: View) {
        // Builds a horizontal snippet list card. commitNow adds it hidden at once and without a
        // back stack entry, so the fields refer to an added fragment immediately;
        // onMapSnippetShown later reveals it.
        mapSnippetFragment = MapSnippetFragment.create(SnippetListFragment.builder().mode(1).orientation(RecyclerView.HORIZONTAL))
        mapSnippetFragment?.let {
            childFragmentManager
                .beginTransaction()
                .replace(container.id, it, MAP_SNIPPET_FRAGMENT_TAG)
                .hide(it)
                .commitNow()
        }
    }

    override fun onMapLongClick(fragment: MapFragment, point: LatLng): Boolean {
        // Always consumes the long click and starts the route-planner flow at the pressed point.
        onRoutePlannerRequested(point)
        return true
    }

    open fun onTrackingModeChanged(fragment: MapFragment, trackingMode: TrackingMode) {
    }

    override fun onMapLayerChanged(fragment: MapFragment, option: MapStyleOption) {}

    override fun onSnippetsClicked(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {
    }

    override fun onSnippetInfoClicked(fragment: MapFragment, snippet: OoiSnippet) {
        handleGeoJsonMarkerClick(fragment, snippet)
    }

    override fun getSnippetInfoView(fragment: MapFragment, snippet: OoiSnippet): View? {
        // No info view when the route planner is disabled or for region, avalanche, condition,
        // crossing and winter or lift types; in those cases the banners stay untouched.
        if (!resources.getBoolean(R.bool.route_planner__enabled)
            || snippet.type === OoiType.REGION
            || snippet.type === OoiType.AVALANCHE_REPORT
            || snippet.type === OoiType.CONDITION
            || (snippet as? OtherSnippet)?.data?.type === OtherSnippetData.Type.CROSSING
            || snippet.type === OoiType.MOUNTAIN_LIFT
            || snippet.type === OoiType.SKI_RUN
            || snippet.type === OoiType.CROSS_COUNTRY_SKI_RUN
            || snippet.type === OoiType.WINTER_HIKING_TRACK
            || snippet.type === OoiType.SNOW_SHOEING_TRACK
            || snippet.type === OoiType.SLEDGING_TRACK
        ) {
            return null
        }

        // Showing an info view also shows the spot heights for the snippet's point and hides a
        // visible status banner, remembering to restore it in hideSpotHeights.
        spotHeightsBanner?.isVisible = true
        spotHeightsBanner?.populate(fragment, snippet.point)

        if (statusBanner?.isVisible == true) {
            statusBannerHidden = true
            setStatusBannerVisible(false)
        }

        val context = requireContext()
        val snippetView = ThemeUtils.container(context)
        val hasBuddyBeacon = hasSnippetData(snippet, OtherSnippetData.Type.BUDDY_BEACON)
        // "Start here" is left out for ski resorts and buddy-beacon snippets.
        if (snippet.type !== OoiType.SKIRESORT && !hasBuddyBeacon) {
            // Start here
            snippetView.addView(
                ThemeUtils.themeButton(
                    context,
                    R.string.start_here
                ).apply {
                    setOnClickListener { onStartHereClicked(snippet) }
                }
            )

            snippetView.addView(ThemeUtils.themeDivider(context))
        }

        // Buddy Beacon
        val buddyBeaconEnabled = resources.getBoolean(R.bool.buddy_beacon__enabled)
        // The beacon button needs the beacon resource, then a pro user or FeatureChecker, and then
        // the user's own position or a beacon snippet. Example: a pro user's own position with
        // beacons enabled gets "send beacon" instead of "next".
        val hasProUser = CurrentUserStore.getUser(this).value?.membership?.isProUser == true
        val featureEnabled = FeatureChecker.isEnabled(requireContext())
        val isOwnLocation = hasSnippetData(snippet, OtherSnippetData.Type.LOCATION)
                && ((snippet as? OtherSnippet)?.data as? LocationSnippetData)?.isOwnPosition == true
        if (buddyBeaconEnabled && (hasProUser
                    || featureEnabled) && (isOwnLocation || hasBuddyBeacon)
        ) {
            // Show start buddy beacon snippet
            snippetView.addView(
                ThemeUtils.themeButton(
                    context,
                    R.string.buddybeacon_send_my_beacon
                ).apply {
                    setOnClickListener { onSendBeaconClicked(snippet) }
                }
            )
            snippetView.addView(ThemeUtils.themeDivider(context))
        } else if (!isOwnLocation) {
            snippetView.addView(
                ThemeUtils.themeButton(context, R.string.tourplanner_next).apply {
                    setOnClickListener { onNextClicked(fragment) }
                }
            )
        }

        // Create Poi
        if (snippet.type === OoiType.OTHER || isOwnLocation) {
            // "Create POI" is offered for OTHER snippets and the user's own position, after a
            // divider.
            snippetView.addView(ThemeUtils.themeDivider(context))
            snippetView.addView(
                ThemeUtils.themeButton(context, R.string.poi_create).apply {
                    setOnClickListener { onCreatePoiClicked(snippet) }
                }
            )
        }
        // The snippets are placed in a themed container; the click listeners capture the snippet
        // or fragment given here.
        return snippetView
    }

    override fun onMarkerClicked(fragment: MapFragment, key: String, marker: Marker) {
    }

    override fun onMarkerLongClick(fragment: MapFragment, key: String, marker: Marker) {
    }

    override fun getMarkerInfoView(fragment: MapFragment, key: String, marker: Marker): View? {
        return null
    }

    override fun onMarkerInfoWindowClicked(fragment: MapFragment, key: String, marker: Marker) {
    }

    override fun onSnippetSelected(fragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onSnippetMarkerClicked(fragment: MapFragment, snippet: OoiSnippet?) {
        // A snippet marker click clears spot heights, the card's selection and the view model's
        // selection.
        hideSpotHeights()
        mapSnippetFragment?.clearSelection()
        mapViewModel.clear()
    }

    override fun onSnippetSecondaryTap(fragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onSnippetLongClick(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean {
        // Long clicks on snippets are consumed with no further action.
        return true
    }

    override fun onSnippetDragStart(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        // Dragging a snippet opens the route-planner flow at the target point.
        onRoutePlannerRequested(to)
    }

    override fun onSnippetDragEnd(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        // After the drop, the spot heights are refreshed for the final position.
        spotHeightsBanner?.populate(fragment, latLngToApiLocation(to))
    }

    override fun onMapLegendLoaded(fragment: MapFragment, selectedMap: MapSettings) {
        applyMapTheme(selectedMap.isDark(requireContext()))
    }

    /** A route segment picked on the map shows its elevation profile. */
    override fun onSegmentClick(fragment: MapFragment, segment: Segment, point: LatLng) {
        // Every feature of every route is flattened into one track. Each coordinate node is read
        // as [longitude, latitude, altitude?], and a missing third element gives NaN. Example:
        // [13.4, 46.5] becomes longitude 13.4, latitude 46.5, altitude NaN.
        val track = segment.routes.flatMap { it.features }.flatMap { feature ->
            feature.geometry?.coordinates?.toList().orEmpty().map { position ->
                Location("route").apply {
                    longitude = position[0].asDouble()
                    latitude = position[1].asDouble()
                    altitude = position.path(2).asDouble(Double.NaN)
                }
            }
        }
        // At least two locations are needed; an empty or one-point track shows nothing.
        if (track.size > 1) showElevationProfile(track)
    }

    /** The mode chips over the profile switch its mode; the gradient mode colours the stretches of the track. */
    private fun joinElevationProfile(profile: OoiElevationProfileView) {
        // The chip view takes the profile's index in the parent, so it comes before the profile in
        // the child order. The cast assumes the profile's parent is a ViewGroup.
        profile.listener = OoiElevationProfileMapListener(this)
        val chips = ModeChipView(requireContext())
        (profile.parent as ViewGroup).let { it.addView(chips, it.indexOfChild(profile)) }
        chips.setListener(object : ModeChipView.ModeSelectionListener {
            override fun onModeSelected(mode: ElevationProfileMode) {
                profile.mode = mode
                // Gradient modes run GradientWayInfoTask with the configs loaded so far, which may
                // still be empty. Other modes clear the way info.
                if (mode.isGradientMode) GradientWayInfoTask(elevationProfileModeConfigs, profile).run() else profile.showWayInfo(null)
            }
        })
        modeChipView = chips
    }

    /** Shows the elevation profile of [track] with the project's profile modes (loaded through the SDK). */
    fun showElevationProfile(track: List<Location>) {
        // Without a profile view in the layout, the track is dropped.
        val profile = elevationProfileView ?: return
        profile.setLocations(track)
        profile.visibility = View.VISIBLE
        val project = oax().projectX()
        // The two loads are chained: configs first (null becomes an empty list), then modes. Modes
        // are applied only when non-empty and the view still exists, with the first mode
        // preselected.
        project.elevationProfileModeConfigs().async { configs ->
            elevationProfileModeConfigs = configs.orEmpty()
            project.elevationProfileModes().async { modes ->
                if (!modes.isNullOrEmpty() && view != null) modeChipView?.setModes(modes, modes.first(), CurrentUserStore.getUser(this).value)
            }
        }
    }

    override fun onSegmentLongClick(fragment: MapFragment, segment: Segment, point: LatLng) {
    }

    override fun onSnippetListClosed(fragment: SnippetListFragment, item: OoiSnippet) {
        // Items picked in the cluster bottom sheet close the sheet and open in the card with zoom,
        // or fall back to selection. Other items open the buddy's profile when they carry a buddy
        // id, and otherwise go through openSnippet.
        if (fragment.parentFragment?.tag == "cluster_map_snippet_bottom_sheet") {
            (fragment.parentFragment as? ClusterMapSnippetBottomSheet)?.dismiss()
            if (!showMapSnippet(item, true)) {
                mapViewModel.selectSnippet(item)
            }
        } else {
            val buddyId =
                ((item as? OtherSnippet)?.data as? BuddyBeaconSnippetData)?.buddyBeacon?.message?.buddy?.id
            if (buddyId != null) {
                navigationDelegate.showFragment(
                    UserProfileModuleFragment.newInstance(requireContext(), buddyId),
                    null
                )
                return
            }
            openSnippet(fragment, item)
        }
    }
    //endregion

    //region Map snippet
    override fun onMapSnippetClosed(fragment: MapSnippetFragment, snippet: OoiSnippet, closedByTap: Boolean) {
        // A tap close removes the fragment; after any other close it stays for reuse. Either way
        // the spot heights go.
        mapSnippetShown = false
        // The selection is cleared on every close.
        mapViewModel.clear()
        if (closedByTap) {
            removeFragment(fragment, MAP_SNIPPET_FRAGMENT_TAG, true)
        }
        hideSpotHeights()
        // Lets the UI controller recompute getUiConfig, so padding and bottom navigation follow
        // the cleared flag.
        uiController()?.update()
    }

    override fun onMapSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        if (!isFragmentAlive(this)) {
            return
        }

        // The card is revealed and pushed on the back stack under its tag, which the listener from
        // onViewCreated watches. Segment-point snippets are never shown, and the flag stays
        // unchanged for them.
        if (shouldShowSnippet(snippet)) {
            mapSnippetShown = true
            childFragmentManager
                .beginTransaction()
                .show(fragment)
                .addToBackStack(MAP_SNIPPET_FRAGMENT_TAG)
                .commit()
            uiController()?.update()
        }
    }

    override fun onCloseFragment(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        // Closing the card for a snippet other than the current selection clears the selection;
        // closing it for the selected snippet keeps it.
        if (snippet != mapViewModel.selected()) {
            mapViewModel.clear()
        }
    }
    //endregion

    //region Location
    override fun onLocationUpdate(fragment: MapFragment, location: Location) {}

    open fun onLocationClicked(fragment: MapFragment, location: Location) {
        // After the confirm dialog, the map centres on the location using orientation, and the
        // dialog's boolean decides whether data is fetched.
        confirm(this) {
            mapViewModel.setCenter(
                position = locationToApiLocation(location),
                useOrientation = true,
                fetchData = it
            )
        }
    }
    //endregion

    //region Map - General
    private fun onMapTargetChanged(target: MapViewModel.Target?) {
        target?.let {
            withMapInteraction { mapInteraction ->
                if (target.position() != null) {
                    mapInteraction.moveTo(target.position(), true, DEFAULT_MAP_ZOOM)
                } else if (target.point() != null) {
                    mapInteraction.focusPoint(target.point())
                }
            }
        }
    }
    //endregion

    //region Filter
    private fun updateSnippetsOnMap(overlays: SnippetOverlays?) {
        // Nothing is updated unless this fragment is resumed and the card has not saved its state.
        if (!isResumed) {
            return
        }
        val mapSnippetFragment = mapSnippetFragment ?: return
        if (mapSnippetFragment.isStateSaved) {
            return
        }

        // Null when the overlays or their snippet list are null, which later prevents hiding the
        // card.
        val validSnippets =
            overlays?.snippets?.filter { shouldShowSnippet(it) }
        val selectedSnippet = mapViewModel.selected()
        // The selection counts as valid when an id match exists in the view model's snippets, not
        // in validSnippets.
        val selectedSnippetStillValid =
            selectedSnippet != null && mapViewModel.snippets()
                .any { it.id == selectedSnippet.id }
        // A selection missing from the data makes the card show only the selected snippet.
        // Otherwise the card gets the filtered list; a selection that differs from the card's is
        // shown, and with no selection, a card snippet absent from the list closes the card.
        if (selectedSnippet != null && !selectedSnippetStillValid) {
            this.mapSnippetFragment?.updateSnippets(listOf(selectedSnippet))
            if (selectedSnippet != this.selectedSnippet) {
                showMapSnippet(selectedSnippet, false)
            }
        } else {
            this.mapSnippetFragment?.updateSnippets(validSnippets)
            if (selectedSnippet != null && selectedSnippet != this.selectedSnippet) {
                showMapSnippet(selectedSnippet, false)
            } else if (selectedSnippet == null && this.selectedSnippet != null &&
                validSnippets != null && !validSnippets.contains(this.selectedSnippet)
            ) {
                hideMapSnippet()
            }
        }
    }

    //endregion

    /**
     * Callback for receiving new or changed elements on or near the visible map area.
     */
    private fun onMapDataChanged(mapData: MapViewModel.MapData?) {
        // Starts from a copy of the current overlays, calls clearFor with the selected snippet's
        // id, applies getOverlayDebounce, adds snippets, segments and details by key, and applies
        // everything once. Null map data adds nothing but still applies.
        withMapInteraction { mapInteraction ->
            val snippetOverlays = mapInteraction.currentOverlays().copy().newBuilder()
                .clearFor(selectedSnippet?.id)
                .setDebounce(getOverlayDebounce())

            // Set snippets.
            mapData?.snippets()?.let {
                if (it.isNotEmpty()) {
                    for (entry in it.entries) {
                        snippetOverlays.addSnippet(entry.key, entry.value)
                    }
                }
            }

            // Set segments.
            mapData?.segments()?.let {
                if (it.isNotEmpty()) {
                    for (entry in it.entries) {
                        snippetOverlays.addSegment(entry.key, entry.value)
                    }
                }
            }

            // Set details.
            mapData?.details()?.let {
                if (it.isNotEmpty()) {
                    for (entry in it.entries) {
                        snippetOverlays.addDetail(entry.key, entry.value)
                    }
                }
            }

            // Set overlays.
            mapInteraction.apply(snippetOverlays)
        }
    }

    /**
     * When "Start" is clicked on an in-map snippet.
     */
    private fun onStartHereClicked(snippet: OoiSnippet) {
        hideMapSnippet()
        // Fullscreen is left first. Posting to the content view runs the navigation on a later
        // pass of the main loop, after the card dismissal; without a content view it never runs.
        if (mapHost()?.isFullscreen() == true) {
            exitFullscreen()
        }
        contentView()?.post { navigateToPoint(navigationDelegate, snippet.point, null) }
    }

    /**
     * Handles a selection from the "getting there - dialog fragment".
     *
     * @param which The index of the entry that was selected.
     */
    private fun handleGettingThereSelection(which: Int?) {
        // Acts on the card's current selection; with none, nothing happens. A null index shows the
        // options list, and an index opens that option.
        selectedSnippet?.apply {
            hideMapSnippet()
            which?.let { GettingThereHelper.openGettingThere(this@MapModuleFragment, this, it) }
                ?: run { GettingThereHelper.showGettingThereOptions(this@MapModuleFragment, this) }
        }
    }

    /**
     * Shows the next steps for the selected snippet.
     */
    private fun onNextClicked(fragment: MapFragment) {
        selectedSnippet?.let {
            hideMapSnippet()
            if (mapHost()?.isFullscreen() == true) {
                exitFullscreen()
            }
            contentView()?.post { showNavigationActions(fragment, null, it.point) }
        }
    }

    private fun onSendBeaconClicked(snippet: OoiSnippet) {
        // Sends to the buddy id carried by the snippet, or with an empty list when it has none.
        sendBuddyBeacon(
            this,
            listOfNotNull(
                ((snippet as? OtherSnippet)?.data as? BuddyBeaconSnippetData)?.buddyBeacon?.message?.buddy?.id
            )
        )
    }

    private fun onCreatePoiClicked(snippet: OoiSnippet) {
        // The card is closed and the editor opened only after a successful login; otherwise the
        // login-required message is shown.
        requireLogin(this) { loggedIn ->
            if (loggedIn) {
                hideMapSnippet()
                navigationDelegate.showFragment(
                    CreatePoiModuleFragment.newInstance(point = snippet.point, openEditor = false),
                    null
                )
            } else {
                showLoginRequired(this)
            }
        }
    }

    //region Alert dialog
    override fun onConfirmDialog(fragment: AlertDialogFragment, which: Int) {
        // Only the getting-there dialog is handled; other dialog tags are ignored.
        when (fragment.tag) {
            FRAGMENT_TAG_GETTING_THERE_DIALOG -> {
                dismissDialog(FRAGMENT_TAG_GETTING_THERE_DIALOG)
                handleGettingThereSelection(which)
            }
        }
    }
    //endregion

    //region Detail
    override fun onDetailCompanionClicked(fragment: DetailFragment) {
        // A new DetailActionHandler is created for each callback.
        DetailActionHandler(this).onDetailCompanionClicked(fragment)
    }

    override fun onDetailUserBlocked(fragment: DetailFragment) {
        DetailActionHandler(this).onDetailUserBlocked(fragment)
    }
    //endregion

    //region StatusView
    private fun updateStatusBanner(user: User?) {
        // A user who is not pro (null counts as not pro) with the audioguide off gets a disabled,
        // hidden banner. setStatusBannerVisible then leaves it hidden.
        if (user?.membership?.isProUser != true && !resources.getBoolean(R.bool.audioguide__enabled)) {
            statusBanner?.isEnabled = false
            statusBanner?.visibility = View.GONE
            return
        }
        statusBanner?.setListener(this)
        statusBanner?.isEnabled = true
    }

    override fun onMapStatusBannerClicked(currentFeatureStatusType: MapStatusBannerView.FeatureStatusType?) {
        when (currentFeatureStatusType) {
            MapStatusBannerView.FeatureStatusType.SHOW_BUDDY_BEACON_STATUS -> {
                // Prepares sending to the picked users before opening the user picker; other
                // status types do nothing.
                BuddyBeaconNavigation.sendToPickedUsers(this)
                navigationDelegate.showFragment(UserPickerFragment.create(null), null)
            }

            else -> {}
        }
    }

    /** Shows or hides the status banner view. */
    override fun setStatusBannerVisible(visible: Boolean) {
        // A missing or disabled banner never changes visibility, and no change is made when it
        // already has the wanted state.
        val statusBanner = statusBanner ?: return

        if (!statusBanner.isEnabled) {
            return
        } else if (visible && statusBanner.visibility != View.VISIBLE) {
            statusBanner.visibility = View.VISIBLE
        } else if (!visible && statusBanner.visibility != View.GONE) {
            statusBanner.visibility = View.GONE
        }
    }
    //endregion

    /**
     * Notifies [onMapThemeChanged] as long as the fragment still has a view.
     */
    fun applyMapTheme(isDarkMap: Boolean) {
        // The call is dropped, not deferred, when the fragment is detached, has saved its state,
        // or lacks a context or view.
        if (!isDetached && !isStateSaved && context != null && view != null) {
            onMapThemeChanged(isDarkMap)
        }
    }

    /**
     * Called when the map theme is changed.
     * @param isDarkMap true if the map theme is dark, otherwise false.
     */
    open fun onMapThemeChanged(isDarkMap: Boolean) {
    }

    fun shouldShowSnippet(snippet: OoiSnippet): Boolean {
        // Returns false only for OTHER, IMAGE or DOCUMENT snippets that are OtherSnippets with
        // SEGMENT_POINT data.
        if (snippet.type == OoiType.OTHER || snippet.type == OoiType.IMAGE || snippet.type == OoiType.DOCUMENT) {
            if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.SEGMENT_POINT) {
                return false
            }
        }

        return true
    }

    fun saveCameraPosition() {
        if (shouldRestoreCamera()) {
            // The reference is a box the callback can write into. A position is saved only if the
            // callback ran before get; with no map host nothing is stored.
            val reference = AtomicReference<CameraPosition>()
            mapHost()?.withMapInteraction {
                reference.set(it.cameraPosition())
            }
            reference.get()?.let {
                cameraViewModel.save(screenKey, it)
            }
        }
    }

    /**
     * Defaults to the class's simple name, so two instances of the same class share one saved
     * camera position.
     */
    open val screenKey: String
        get() = javaClass.simpleName

    open fun getOverlayDebounce(): Int {
        // Passed unchanged to setDebounce in onMapDataChanged; subclasses may override it.
        return -1
    }

    open fun getSnippetDebounceMillis(): Long {
        // Used as the debounce for MapViewModel.events in onActivityCreated.
        return 250L
    }

    fun isElevationProfileExpanded(): Boolean {
        val elevationProfileView = elevationProfileView ?: return false
        // Counts as expanded only on phones outside multi-window. getUiConfig then hides the
        // toolbar and the FAB.
        return elevationProfileView.isExpanded()
                && ThemeUtils.isPhone(requireContext())
                && !ThemeUtils.isInMultiWindow(requireActivity())
    }

    fun isNavigationBarViewItem(): Boolean {
        // False when the fragment has no arguments or the flag is absent.
        return arguments?.getBoolean("module_is_navigation_bar_view_item", false) ?: false
    }

    override fun onNavigationBarViewItem(): Boolean {
        // Acts as a navigation-bar item only while no card is shown, or always in landscape.
        return isNavigationBarViewItem() && (!mapSnippetShown || ThemeUtils.isLandscape(requireActivity()))
    }

    override fun onModuleReselected() {
        // Reselecting the module turns location tracking on.
        setLocationTracking(true)
    }

    /** Toolbar menu items of map modules go to [onMenuItemClick]. */
    override fun onToolbarItemClick(menuItem: MenuItem): Boolean = onMenuItemClick(menuItem)

    /**
     * Calls the base toolbar handling directly, so overriding onMenuItemClick and calling super
     * does not loop back through onToolbarItemClick.
     */
    open fun onMenuItemClick(menuItem: MenuItem): Boolean = super.onToolbarItemClick(menuItem)

    override fun getUiConfig(uiState: ModuleUiState): ModuleUiConfig {
        val elevationProfileExpanded = isElevationProfileExpanded()
        // With the card shown, the map gets the card's peek height as bottom padding and the
        // bottom navigation is hidden; otherwise the padding is 0.
        return super.getUiConfig(uiState)
            .toBuilder()
            .mapVisible(true)
            .mapBottomPadding(if (mapSnippetShown) MapSnippetFragment.peekHeight(context) else 0)
            .bottomNavigationVisible(!mapSnippetShown)
            .toolbarVisible(!elevationProfileExpanded)
            .mapInteractive(true)
            .mapTopPadding(0)
            .fabVisibility(if (elevationProfileExpanded) View.GONE else View.VISIBLE)
            .build()
    }

    /** The map shows its options menu under map modules. */
    override fun computeLayoutInsets(uiState: app.state.UiState): app.events.UiEventResult =
        super.computeLayoutInsets(uiState).toBuilder().mapMenuResId(com.zendelix.alpeadriatrail.R.menu.map_menu).build()

    override fun handleIntentData(intentData: Bundle): Boolean {
        val action = intentData.getString("intent_action")
        // With both a base map id and bounds, zooms to the bounds and switches the base map in the
        // zoom callback. The action is reported as handled even when either value is missing.
        if ("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION" == action) {
            val baseMapId = intentData.getString("base_map_identifier")
            val variant = BaseMapStyle.Name.from(intentData.getString("base_map_variant_identifier"))
            val bounds = intentData.getParcelable<LatLngBounds>("lat_lng_bounds")
            if (baseMapId != null && bounds != null) {
                withMapInteraction { mapInteraction ->
                    mapInteraction.zoomToBoundingBox(boundsToBoundingBox(bounds), true, -1.0) { interaction, _ ->
                        interaction.setBaseMap(baseMapId, variant)
                    }
                }
            }
            return true
        }
        if ("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION" == action) {
            // Closes the cluster sheet and resets the overlays without snippets, then opens the
            // wrapped snippet in the card with zoom, falling back to selection.
            mapSnippetFragment?.dismissDialog("cluster_map_snippet_bottom_sheet")
            withMapInteraction { mapInteraction ->
                mapInteraction.apply(mapInteraction.currentOverlays().reset().newBuilder().clearSnippets())
            }
            val wrapper = intentData.getParcelable<OoiSnippetWrapper>("ooi_snippet")
            if (wrapper != null) {
                val snippet = wrapper.value()
                if (snippet != null && !showMapSnippet(snippet, true)) {
                    mapViewModel.selectSnippet(snippet)
                }
            }
            return true
        }
        // Other actions go to the base class.
        return super.handleIntentData(intentData)
    }

    companion object {
        /**
         * Also the bundle key read in onCreate; the snippet tag names both the card fragment and
         * its back-stack entry.
         */
        private const val KEY_MAP_SELECTED_SNIPPET_SHOWN = "map_snippet_shown"
        private const val MAP_SNIPPET_FRAGMENT_TAG = "map_snippet_fragment"
        private const val FRAGMENT_TAG_GETTING_THERE_DIALOG = "map_module_getting_there_dialog"
        private const val DEFAULT_MAP_ZOOM = 13.0
    }
}
