/*
 * Turns elevation profile view callbacks into map actions. A single keyed marker follows the
 * selected location, highlighted locations become a GeoJSON overlay, and bounds changes refit the
 * map camera. Every map call goes through the registry's withMapController, so nothing happens
 * when the fragment offers no registry. POI selections go to the fragment-scoped view model, and
 * help requests open a dialog on the fragment. Subclasses may supply a GeoJSON title and style
 * through two open hooks; otherwise the highlight color string and a single-feature style are
 * used.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import androidx.fragment.app.viewModels
import bh.GeoJsonStyle
import bh.buildGeoJsonFeatureCollection
import bh.markerBitmap
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.map.MapBoxFragment
import app.ui.MapModuleFragment
import app.detail.DetailActionDialog
import app.viewmodel.ElevationProfileViewModel
import wg.showDialog

/** Default interaction handler for the [ElevationProfileView]. */
open class ElevationProfileMapListener(
    val moduleFragment: MapModuleFragment
) : ElevationProfileView.ElevationProfileListener {

    /**
     * May be null, as every use goes through ?.; when it is null, each map action in this class
     * silently does nothing.
     */
    val mapInteractions = moduleFragment.mapInteractionRegistry()
    /**
     * requireContext throws if the fragment is not attached, so the listener must be built while
     * its fragment is attached.
     */
    val context: Context = moduleFragment.requireContext()
    /**
     * Lazy delegate scoped to the module fragment, so it is resolved on first use in onPoiSelected
     * rather than at construction.
     */
    private val viewModel by moduleFragment.viewModels<ElevationProfileViewModel>()

    override fun onAttached() {
        // no-op
    }

    /**
     * Removes the profile marker first, then calls track on the overlays with the context and a
     * tag string.
     */
    override fun onDetached() {
        mapInteractions?.withMapController {
            it.removeMarker(ELEVATION_PROFILE_MARKER)
            it.mapContext().overlays().track(context, "MapModuleFragment#onDestroyView()")
        }
    }

    override fun onBoundsChanged(bbox: BoundingBox) {
        mapInteractions?.withMapController {
            it.fitBounds(bbox, true)
        }
    }

    override fun onInteractionStart() {
        // no-op
    }

    override fun onInteractionEnd() {
        // Ending an interaction clears the marker, because a null location takes the clearing
        // branch of onLocationSelected.
        onLocationSelected(null, null)
    }

    override fun onLocationsHighlighted(
        locations: List<ApiLocation>,
        hexColorString: String
    ) {
        mapInteractions?.withMapController {
            val overlays = it.mapContext().overlays()
            // The subclass hook wins; by default the color string becomes the feature collection
            // title, so with no override and "#ff0000" the title is "#ff0000".
            val title = geoJsonTitle() ?: hexColorString
            val style = geoJsonStyle() ?: GeoJsonStyle.GEOJSON_SINGLE
            val overlay = overlays.overlayFor(
                buildGeoJsonFeatureCollection(
                    locations = locations,
                    title = title,
                    style = style
                )
            )

            it.setOverlay(overlay)
        }
    }

    override fun onHelpRequested(key: String, action: DetailActionDialog.Action) {
        moduleFragment.showDialog(DetailActionDialog.Request(key, action))
    }

    /**
     * A null location clears the marker. A non-null location with a null title does nothing, which
     * leaves any existing marker where it was.
     */
    override fun onLocationSelected(location: ApiLocation?, markerTitle: String?) {
        if (location == null) {
            clearMarker()
        } else {
            mapInteractions?.withMapController { mapInteraction ->
                markerTitle?.let {
                    placeMarker(mapInteraction, location, it)
                }
            }
        }
    }

    override fun onPoiSelected(ooiSnippet: OoiSnippet) {
        viewModel.selectSnippet(ooiSnippet, true)
    }

    /** Removes the elevation profile marker from the map. */
    fun clearMarker() {
        mapInteractions?.withMapController {
            it.removeMarker(ELEVATION_PROFILE_MARKER)
        }
    }

    /**
     * Both hooks return null here, so onLocationsHighlighted falls back to its defaults;
     * subclasses override them to customize the overlay.
     */
    protected open fun geoJsonTitle(): String? = null
    protected open fun geoJsonStyle(): GeoJsonStyle? = null

    private fun placeMarker(
        mapInteraction: MapBoxFragment.MapController,
        location: ApiLocation,
        title: String
    ) {
        // Looks up an existing marker by key, then moves and retitles it. Only when none is found
        // does it add a new one, so repeated selections update one marker instead of stacking new
        // ones.
        val marker = mapInteraction.findMarker(ELEVATION_PROFILE_MARKER)
        if (marker != null) {
            marker.title = title
            marker.position = LatLng(location.latitude, location.longitude)
        } else {
            mapInteraction.addMarker(
                ELEVATION_PROFILE_MARKER,
                MarkerOptions()
                    .title(title)
                    .position(LatLng(location.latitude, location.longitude))
                    .icon(IconFactory.getInstance(context).fromBitmap(markerBitmap(context)))
            )
        }
    }

    companion object {

        /**
         * placeMarker, clearMarker and onDetached all use this key, so they find and remove the
         * same marker.
         */
        private const val ELEVATION_PROFILE_MARKER = "elevation_profile_marker"
    }
}
