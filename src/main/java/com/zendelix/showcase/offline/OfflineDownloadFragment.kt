/*
 * Shows a fullscreen, transparent dialog over the map in which the user frames a rectangle, sees
 * an estimated download size and area for it, and starts an offline map download. MapSavingView
 * reports the rectangle in screen pixels. Each rectangle change, camera move or base-map change
 * goes through requestSizeUpdate and requestAreaTextUpdate, which wait for the map controller,
 * clip the rectangle to the app region in clipBoundsToRegion and fill the text views. Between
 * onStart and onStop, overlays that cannot be used offline are hidden and several device settings
 * are switched, and each change is recorded so onStop can undo it. The download button checks
 * connectivity and permission, then hands the clipped bounds and an optional zoom cap to
 * SaveOfflineService.
 */
package com.zendelix.showcase.offline

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.annotation.MarkerAnnotation
import basemap.BaseMapVariant
import app.map.MapLayer
import app.map.RasterLayer
import app.binding.ViewBinder
import com.google.android.material.materialswitch.MaterialSwitch
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.alpeadriatrail.R as AppR
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.map.MapTile
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapBoxFragment.MapController
import com.zendelix.showcase.map.MapFragment
import conversion.BoundsConverter
import alert.AlertDialogFragment
import app.dialog.BaseDialogFragment
import app.feature.FeatureChecker
import app.dates.DateFormatterFactory
import geo.AreaCalculator
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import dh.LayerSelectionFragment
import locale.Localizer
import location.LocationUtils
import app.map.MapStyleOption
import app.dialog.DialogUtils
import rounding.SizeRounder
import app.navigation.FragmentUtils
import se.DeviceSettings

/**
 * Listens to map events and to the saving view, so both must be registered: the saving view in
 * onCreateView and the map in onStart, with the map listener removed in onStop.
 */
class OfflineDownloadFragment : BaseDialogFragment(),
    MapFragment.MapFragmentListener, MapSavingView.OnSavingRectChangedListener {

    /**
     * View references stay null until onCreateView runs, and every use goes through a safe call,
     * so updates that arrive earlier do nothing.
     */
    private var savingView: MapSavingView? = null
    private var downloadButton: StandardButton? = null
    private var fullSizeSwitch: MaterialSwitch? = null
    private var sizeText: TextView? = null
    private var areaText: TextView? = null
    private var fullSizeTitleText: TextView? = null
    private var fullSizeInfoIcon: ImageView? = null

    // Settings changed while the dialog is shown, restored in onStop
    private var autoDownloadDisabled = false
    /**
     * Each flag is set only when disableOverlaysForOffline actually changed that setting, so
     * restoreOverlays reverts only what this dialog touched.
     */
    private var backgroundSyncDisabled = false
    private var hintsDisabled = false
    private var wifiOnlyDisabled = false
    private var analyticsDisabled = false
    /**
     * Unlike the other flags, this one records that location was switched on, so restoring
     * switches it back off.
     */
    private var locationDisabled = false
    /**
     * Overlays hidden by disableOverlaysForOffline; restoreOverlays makes exactly these visible
     * again.
     */
    private val overlaysDisabledForOffline = mutableListOf<BaseMapOverlay>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a fullscreen transparent dialog theme so the map underneath stays visible around
        // the saving rectangle.
        setStyle(STYLE_NORMAL, AppR.style.AppTheme_Dialog_FullscreenTransparent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binder = ViewBinder.inflate(AppR.layout.fragment_map_saving, inflater, container)
        // The saving view reports every rectangle change to onSavingRectChanged.
        savingView = binder.findView<MapSavingView>(AppR.id.map_saving_view)?.apply {
            setOnSavingRectChangedListener(this@OfflineDownloadFragment)
        }
        binder.findView<ImageButton>(AppR.id.map_layer_selection)?.setOnClickListener {
            onLayerSelectionClick()
        }
        downloadButton = binder.findView<StandardButton>(AppR.id.btn_download)?.apply {
            setOnClickListener { onDownloadButtonClick() }
        }
        areaText = binder.findView(AppR.id.map_area)
        sizeText = binder.findView(AppR.id.map_size)
        // The full-size switch starts hidden and is only shown once the map is ready and its base
        // map is offline capable. Toggling it changes the size estimate only, since the area does
        // not depend on it.
        fullSizeSwitch = binder.findView<MaterialSwitch>(AppR.id.full_size_download)?.apply {
            visibility = View.GONE
            setOnCheckedChangeListener { _, _ ->
                requestSizeUpdate(savingView?.absoluteSavingRect)
            }
        }
        fullSizeTitleText = binder.findView<TextView>(AppR.id.text_full_size_download_title)?.apply {
            visibility = View.GONE
        }
        fullSizeInfoIcon = binder.findView<ImageView>(AppR.id.full_size_download_info_icon)?.apply {
            visibility = View.GONE
            setOnClickListener {
                showDialog(
                    AlertDialogFragment.builder()
                        .title(getString(R.string.map_save_offline_fullsize_title))
                        .message(getString(R.string.map_save_offline_fullsize_description))
                        .positiveButton(getString(R.string.ok))
                        .build(),
                    null
                )
            }
        }


        // Runs once the map controller exists; sets the full-size controls for the current base
        // map and refreshes the map.
        mapBox.whenReady {
            updateFullSizeVisibility(it.currentBaseMapVariant)
            it.refresh()
        }

        // The saving rectangle has no size until layout, so the first size and area texts are
        // computed just before the first draw.
        savingView?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                requestSizeUpdate(savingView?.absoluteSavingRect)
                requestAreaTextUpdate(savingView?.absoluteSavingRect)

                // Removes itself so the texts are computed only on this first pre-draw.
                savingView?.let { view ->
                    view.viewTreeObserver?.removeOnPreDrawListener(this)
                }

                // Returning false cancels this one draw pass; the next pass proceeds without this
                // listener.
                return false
            }
        })

        binder.findView<StandardButton>(AppR.id.close_button)?.setOnClickListener {
            dismiss()
        }

        return binder.root
    }

    override fun onResume() {
        super.onResume()

        // Recomputes on resume, for example after returning from the layer selection screen.
        requestSizeUpdate(savingView?.absoluteSavingRect)
        requestAreaTextUpdate(savingView?.absoluteSavingRect)
    }

    override fun onStart() {
        super.onStart()

        mapBox.addListener(this)

        // Hiding overlays and switching settings waits for the map controller; onStop undoes both
        // the same way.
        mapBox.whenReady { mapInteraction ->
            mapInteraction.disableOverlaysForOffline()
        }
    }

    override fun onStop() {
        super.onStop()

        mapBox.removeListener(this)

        mapBox.whenReady { mapInteraction ->
            mapInteraction.restoreOverlays()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            // Forwards every touch on the dialog window to the activity and returns false so the
            // window still handles it too, letting gestures reach the activity's views under the
            // transparent dialog.
            dialogWindow.decorView?.setOnTouchListener { v, event ->
                requireActivity().dispatchTouchEvent(event)
                false
            }
        }
    }

    /**
     * Converts the on-screen rectangle to geographic bounds and intersects them with the region's
     * bounding box. Example: screen bounds latitude 45 to 47 and box latitude 46 to 48 give
     * latitude 46 to 47; screen latitude 40 to 42 against a box from 46 gives min 46 above max 42,
     * so null.
     */
    private fun clipBoundsToRegion(controller: MapController, absoluteSavingRect: Rect?): LatLngBounds? {
        val limitBounds = controller.boundsOf(absoluteSavingRect)
        val boundsProvider = OAApplication.boundsProvider(context)
        if (boundsProvider == null || limitBounds == null) {
            return null
        }
        // A region with no bounding box leaves the saving rectangle unclipped. A missing bounds
        // provider, unresolvable screen bounds or a rectangle outside the box give null, and every
        // caller then skips its update or download.
        val boundingBox = boundsProvider.boundingBox ?: return limitBounds

        val southWest = boundingBox.southWest
        val northEast = boundingBox.northEast

        // The overlap takes the larger southern and western edge and the smaller northern and
        // eastern edge.
        val minLatitude = max(limitBounds.getLatSouth(), southWest.latitude)
        val maxLatitude = min(limitBounds.getLatNorth(), northEast.latitude)
        val minLongitude = max(limitBounds.getLonWest(), southWest.longitude)
        val maxLongitude = min(limitBounds.getLonEast(), northEast.longitude)
        if (minLatitude > maxLatitude || minLongitude > maxLongitude) return null

        // The builder spans the two included corners, so the result is exactly the overlap
        // rectangle.
        return LatLngBounds.Builder()
            .include(LatLng(maxLatitude, maxLongitude))
            .include(LatLng(minLatitude, minLongitude))
            .build()
    }

    /**
     * Skips null or degenerate rectangles, since a zero width or height has nothing to download.
     */
    private fun requestSizeUpdate(absoluteSavingRect: Rect?) {
        if (absoluteSavingRect == null) {
            return
        }

        if (absoluteSavingRect.height() == 0 || absoluteSavingRect.width() == 0) {
            return
        }

        mapBox.whenReady { mapInteraction ->
            mapInteraction.updateSizeText(absoluteSavingRect)
        }
    }

    /**
     * Unlike the size update, this does not skip a zero-sized rectangle.
     */
    private fun requestAreaTextUpdate(absoluteSavingRect: Rect?) {
        if (absoluteSavingRect == null) {
            return
        }

        mapBox.whenReady { mapInteraction ->
            mapInteraction.updateAreaText(absoluteSavingRect)
        }
    }

    /**
     * Estimates the download size by counting tiles over the clipped bounds. Raster layers of an
     * offline-capable map count each tile spec from minZoom to maxZoom for the full size, and from
     * minZoom to maxZoom minus one for the essential size; every other layer, or a map that is not
     * offline capable, adds twice the tile count of zoom 1 to 14 to a base of 1000. With no
     * clipped bounds the size stays 0 and the text keeps its previous value.
     */
    private fun MapController.updateSizeText(absoluteSavingRect: Rect?) {
        val clippedBounds = clipBoundsToRegion(this, absoluteSavingRect)
        var offlineCapable = false
        var size = 0L
        var essentialSize = 0L

        if (clippedBounds != null) {
            val map = currentBaseMapVariant
            var baseTileCount = 1000L
            var tileCount = 0L
            var essentialTileCount = 0L

            if (map.isOfflineCapable) {
                for (layer in map.getLayers()) {
                    if (layer.type == MapLayer.LayerType.RASTER && layer is RasterLayer) {
                        val tiles = layer.getTileSpecs()
                        for (tile in tiles) {
                            // Example: a spec with zoom 10 to 16 counts seven levels here and only
                            // six for the essential size.
                            tileCount += countTiles(clippedBounds, tile.minZoom, tile.maxZoom)
                            essentialTileCount += countTiles(
                                clippedBounds,
                                tile.minZoom,
                                tile.maxZoom - 1
                            )
                        }
                    } else {
                        baseTileCount += countTiles(clippedBounds, 1, 14) * 2
                    }
                }
                offlineCapable = true
            } else {
                baseTileCount += countTiles(clippedBounds, 1, 14) * 2
            }

            // Estimated download size from the tile counts
            val baseSize = baseTileCount * 10000
            // Example: 200 raster tiles, 50 essential raster tiles and a base count of 1100 give
            // full size 200 × 25000 + 1100 × 10000 = 16,000,000 and essential size 1250 × 10000 +
            // 50 × 25000 = 12,250,000.
            size = tileCount * 25000 + baseSize
            essentialSize = baseSize + essentialTileCount * 25000
        }

        // Unless the full-size switch is on, an offline-capable map shows the smaller essential
        // estimate, which matches the zoom cap getMaxZoomLimit passes to the download.
        if (offlineCapable && fullSizeSwitch?.isChecked != true) {
            size = essentialSize
        }

        if (size > 0) {
            // The size is rounded up to a multiple of roundSize: if roundSize were 5.0, a size of
            // 12 would divide to 2.4, ceil to 3 and show as 15.
            val roundSize = SizeRounder.instance.round(5.0)
            sizeText?.text = DateFormatterFactory.builder(requireContext())
                .withUnits()
                .value(
                    (ceil(size / roundSize) * roundSize)
                        .toLong()
                )
                .locale(Localizer.current)
                .format()
        }
    }

    private fun MapController.updateAreaText(absoluteSavingRect: Rect?) {
        val clippedBounds = clipBoundsToRegion(this, absoluteSavingRect)
        if (clippedBounds != null) {
            // The calculated area is divided by 1,000,000 before formatting, so 2,500,000 shows as
            // 2.5.
            val area = AreaCalculator.calculate(BoundsConverter.toBoundingBox(clippedBounds))
            areaText?.text = DateFormatterFactory.builder(requireContext())
                .area()
                .value(area / 1000000.0)
                .format()
        }
    }

    /**
     * Without a network a toast is shown and the dialog closes. Otherwise, when the destination
     * app flag is off, permission is asked first. If it is granted or the map is in offline mode,
     * the save service starts when the map is downloadable; if not, and the feature is available,
     * the dialog closes and the separate download flow opens. With the flag on, the downloadable
     * check runs directly.
     */
    private fun MapController.checkAndStartDownload() {
        if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
            Toast.makeText(requireContext(), R.string.alert_offline_text, Toast.LENGTH_SHORT).show()
            dismiss()
            return
        }

        if (!resources.getBoolean(R.bool.destination_app__enabled)) {
            DialogUtils.askPermission(this@OfflineDownloadFragment) {
                if (it || isOfflineMode) {
                    if (isDownloadable) {
                        startSaveService(savingView?.absoluteSavingRect, getMaxZoomLimit())
                    } else {
                        Toast.makeText(
                            requireContext(),
                            R.string.map_download_not_available,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    if (FeatureChecker.isAvailable(requireContext())) {
                        dismiss()
                        // The timed event is started and ended at once, so it logs the occurrence
                        // rather than a duration.
                        Analytics.logStart(Analytics.TimedEvent.OFFLINE_DOWNLOAD)
                        Analytics.logEnd(Analytics.TimedEvent.OFFLINE_DOWNLOAD)

                        FragmentUtils.openDownloadFlow(this@OfflineDownloadFragment)
                    }
                }
            }
        } else {
            if (isDownloadable) {
                startSaveService(savingView?.absoluteSavingRect, getMaxZoomLimit())
            } else {
                Toast.makeText(
                    requireContext(),
                    R.string.map_download_not_available,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun launchDownloadFlow() {
        mapBox.whenReady { mapInteraction ->
            mapInteraction.checkAndStartDownload()
        }
    }

    /**
     * Quietly does nothing without a rectangle, an attached activity or a context, or when the
     * rectangle does not overlap the region.
     */
    private fun MapController.startSaveService(absoluteSavingRect: Rect?, maxZoomLimit: Int?) {
        if (absoluteSavingRect == null || activity == null || context == null) {
            return
        }

        val clippedBounds = clipBoundsToRegion(this, absoluteSavingRect) ?: return
        val intent = Intent(activity, SaveOfflineService::class.java)
            .apply { putExtra("lat_lng_bounds", clippedBounds) }
        // The extra is left out entirely when there is no limit, so the service receives no zoom
        // cap.
        if (maxZoomLimit != null) {
            intent.putExtra("max_zoom_limit", maxZoomLimit)
        }

        activity?.startService(intent)
        // After starting the service, the app is brought to its main screen and the dialog closes.
        context?.run {
            startActivity(IntentFactory.getUniversalIntent(this))
        }
        dismiss()
    }

    override fun onMapEvent(fragment: MapFragment, mapEvent: MapFragment.MapEvent) {
        // Only camera changes move the rectangle's geographic bounds; other map events leave the
        // texts unchanged.
        if (mapEvent == MapFragment.MapEvent.CAMERA_CHANGED) {
            requestSizeUpdate(savingView?.absoluteSavingRect)
            requestAreaTextUpdate(savingView?.absoluteSavingRect)
        }
    }

    override fun onLocationUpdate(fragment: MapFragment, newLocation: Location) {}

    private fun onLayerSelectionClick() {
        mapBox.whenReady {
            it.openMapLayerSelection()
        }
    }

    /**
     * The layer picker opens on the topmost fragment; choosing a layer comes back through
     * onMapLayerChanged.
     */
    private fun MapController.openMapLayerSelection() {
        navigator.getTopFragment()?.showFragment(
            LayerSelectionFragment.newInstance(requireContext(), true),
            LayerSelectionFragment::class.java.name
        )
    }

    private fun onDownloadButtonClick() {
        launchDownloadFlow()
    }

    /**
     * A new base map can change offline capability and layer tile specs, so visibility, size and
     * area are all recalculated.
     */
    override fun onMapLayerChanged(fragment: MapFragment, selectedMap: BaseMapVariant) {
        updateFullSizeVisibility(selectedMap)

        requestSizeUpdate(savingView?.absoluteSavingRect)
        requestAreaTextUpdate(savingView?.absoluteSavingRect)
    }

    /**
     * The switch, its title and its info icon are always shown or hidden together.
     */
    private fun updateFullSizeVisibility(selectedMap: BaseMapVariant) {
        if (selectedMap.isOfflineCapable) {
            fullSizeSwitch?.visibility = View.VISIBLE
            fullSizeTitleText?.visibility = View.VISIBLE
            fullSizeInfoIcon?.visibility = View.VISIBLE
        } else {
            fullSizeSwitch?.visibility = View.GONE
            fullSizeTitleText?.visibility = View.GONE
            fullSizeInfoIcon?.visibility = View.GONE
        }
    }

    override fun onSavingRectChanged(savingRect: Rect) {
        requestSizeUpdate(savingRect)
        requestAreaTextUpdate(savingRect)
    }

    override fun onTrackingModeChanged(fragment: MapFragment, trackingMode: MapStyleOption) {}

    override fun onMapLongClick(fragment: MapFragment, latLng: LatLng): Boolean {
        return false
    }

    override fun onMarkerClicked(fragment: MapFragment, key: String, marker: Marker) {}

    override fun getMarkerInfoView(fragment: MapFragment, key: String, marker: Marker): View? {
        return null
    }

    override fun onMarkerInfoWindowClicked(fragment: MapFragment, key: String, marker: Marker) {}

    override fun onMarkerLongClick(fragment: MapFragment, key: String, marker: Marker) {}

    override fun onSnippetSelected(fragment: MapFragment, ooiSnippet: OoiSnippet) {}

    override fun onSnippetsClicked(fragment: MapFragment, basePoint: LatLng, snippets: List<OoiSnippet>) {}

    override fun onSnippetsLongClick(fragment: MapFragment, basePoint: LatLng, snippets: List<OoiSnippet>) {}

    override fun onSnippetInfoClicked(fragment: MapFragment, ooiSnippet: OoiSnippet) {}

    override fun getSnippetInfoView(fragment: MapFragment, ooiSnippet: OoiSnippet): View? {
        return null
    }

    override fun onSnippetLongClick(fragment: MapFragment, ooiSnippet: OoiSnippet, point: LatLng): Boolean {
        return false
    }

    override fun onSnippetDragStart(fragment: MapFragment, ooiSnippet: OoiSnippet, startPoint: LatLng, endPoint: LatLng) {}

    override fun onSnippetDragEnd(fragment: MapFragment, ooiSnippet: OoiSnippet, startPoint: LatLng, endPoint: LatLng) {}

    override fun onSnippetMarkerClicked(fragment: MapFragment, ooiSnippet: OoiSnippet) {}

    override fun onSnippetSecondaryTap(fragment: MapFragment, ooiSnippet: OoiSnippet) {}

    override fun onSegmentClick(fragment: MapFragment, segment: Segment, point: LatLng) {}

    override fun onSegmentLongClick(fragment: MapFragment, segment: Segment, point: LatLng) {}

    /**
     * Returns the largest raster maxZoom minus the configured number of levels to skip, which
     * defaults to 1 without a context. Example: specs with maxZoom 16 and 18 and one level to skip
     * give 17. A map that is not offline capable, or one with no raster specs, gives 0.
     */
    private fun MapController.getMaxZoomToSkip(): Int {
        val levelsToSkip = context?.resources?.getInteger(AppR.integer.number_of_zoom_levels_to_skip_for_essential_download) ?: 1
        val map = currentBaseMapVariant
        var maxZoomLimit = 0

        if (map.isOfflineCapable) {
            for (layer in map.getLayers()) {
                if (layer.type == MapLayer.LayerType.RASTER && layer is RasterLayer) {
                    val tiles = layer.getTileSpecs()
                    for (tile in tiles) {
                        maxZoomLimit = max(maxZoomLimit, tile.maxZoom - levelsToSkip)
                    }
                }
            }
        }

        return maxZoomLimit
    }

    /**
     * Returns null, meaning no zoom cap, when the base map is not offline capable or the full-size
     * switch is on; otherwise it caps the download to the essential levels.
     */
    private fun MapController.getMaxZoomLimit(): Int? {
        val map = currentBaseMapVariant
        return if (!map.isOfflineCapable || fullSizeSwitch?.isChecked == true) {
            null // No limits
        } else {
            getMaxZoomToSkip()
        }
    }

    /**
     * A helper function, returns the number of tiles that occupy the specified LatLngBounds between the specified minimum and maximum zoom levels
     *
     * @param bounds Area to cover
     * @param minZoom Top most zoom level
     * @param maxZoom Bottom most zoom level
     * @return Number of tiles from zoom level 'minZoom' to 'maxZoom' that occupy the specified bounds.
     */
    private fun countTiles(
        bounds: LatLngBounds,
        minZoom: Int,
        maxZoom: Int
    ): Long {
        // If maxZoom is below minZoom the loop never runs and the count is 0.
        var count: Long = 0
        var zoom = minZoom
        while (zoom <= maxZoom) {
            val southWestCorner = LatLng(bounds.getLatSouth(), bounds.getLonWest())
            val northEastCorner = LatLng(bounds.getLatNorth(), bounds.getLonEast())
            val southWestTile =
                MapTile.from(LocationUtils.toGeoPoint(southWestCorner), zoom)
            val northEastTile =
                MapTile.from(LocationUtils.toGeoPoint(northEastCorner), zoom)
            // Taking min and max per axis makes the count independent of which corner maps to the
            // smaller tile index.
            val minX = minOf(southWestTile.x, northEastTile.x)
            val maxX = maxOf(southWestTile.x, northEastTile.x)
            val minY = minOf(southWestTile.y, northEastTile.y)
            val maxY = maxOf(southWestTile.y, northEastTile.y)
            // Example: tiles x 10 to 12 and y 20 to 21 at one zoom give 3 × 2 = 6 tiles.
            val numberOfTilesForThisZoom =
                ((maxX - minX + 1) * (maxY - minY + 1)).toLong()
            count += numberOfTilesForThisZoom
            zoom++
        }
        return count
    }

    /**
     * Clears the list first so a repeated onStart does not keep overlays from an earlier run; only
     * overlays not marked available offline are hidden and remembered.
     */
    private fun MapController.disableOverlaysForOffline() {
        resetOverlays()
        overlaysDisabledForOffline.clear()

        for (overlay in getOverlays()) {
            if (!overlay.isAvailableForOffline) {
                overlaysDisabledForOffline.add(overlay)

                setOverlayVisible(overlay.overlayName, false)
            }
        }

        // Switches off auto download, background sync, Wi-Fi only, analytics and hints, and
        // switches location on, only when they are not already in that state, recording each
        // change in its flag.
        activity?.run {
            DeviceSettings.provider.getInstance(application)?.run {
                if (autoDownloadEnabled) {
                    autoDownloadDisabled = true
                    autoDownloadEnabled = false
                }

                if (backgroundSyncEnabled) {
                    backgroundSyncDisabled = true
                    backgroundSyncEnabled = false
                }

                if (wifiOnlyEnabled) {
                    wifiOnlyDisabled = true
                    wifiOnlyEnabled = false
                }

                if (analyticsEnabled) {
                    analyticsDisabled = true
                    analyticsEnabled = false
                }

                if (hintsEnabled) {
                    hintsDisabled = true
                    hintsEnabled = false
                }

                if (!locationEnabled) {
                    locationDisabled = true
                    locationEnabled = true
                }
            }
        }
    }

    /**
     * Only the recorded overlays and flagged settings are reverted, leaving the user's other
     * choices as they were.
     */
    private fun MapController.restoreOverlays() {
        for (overlay in overlaysDisabledForOffline) {
            setOverlayVisible(overlay.overlayName, true)
        }

        activity?.run {
            DeviceSettings.provider.getInstance(application)?.run {
                if (autoDownloadDisabled) {
                    autoDownloadEnabled = true
                }

                if (backgroundSyncDisabled) {
                    backgroundSyncEnabled = true
                }

                if (wifiOnlyDisabled) {
                    wifiOnlyEnabled = true
                }

                if (analyticsDisabled) {
                    analyticsEnabled = true
                }

                if (hintsDisabled) {
                    hintsEnabled = true
                }

                if (locationDisabled) {
                    locationEnabled = false
                }
            }
        }
    }

    companion object {
        @JvmStatic
        @MarkerAnnotation
        fun newInstance(): OfflineDownloadFragment {
            // Gives the fragment an empty arguments bundle, so arguments is never null.
            return OfflineDownloadFragment().apply { arguments = Bundle() }
        }
    }
}
