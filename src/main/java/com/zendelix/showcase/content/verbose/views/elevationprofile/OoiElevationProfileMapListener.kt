/*
 * Extends the default listener so that, while map sync is on, each reload of the map legend
 * restarts the sync. It registers a map listener on attach and removes it on detach; every
 * callback of that listener is inert except onMapLegendLoaded. enableMapSync and disableMapSync
 * set a flag and ask the content updater to refresh. Disabling also clears the profile marker, and
 * enabling also applies the night style when the theme calls for it.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.location.Location
import android.view.View
import app.map.MapStyleOption
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ThemeUtils
import com.zendelix.showcase.map.MapFragment
import app.map.MapSettings
import app.ui.MapModuleFragment

/** Interaction handler for the OOI [ElevationProfileView]. */
class OoiElevationProfileMapListener(moduleFragment: MapModuleFragment) :
    ElevationProfileMapListener(moduleFragment), OoiElevationProfileView.Listener {

    /**
     * May be null, in which case the refreshes are skipped.
     */
    private val contentUpdater = moduleFragment.contentUpdater()

    override fun onAttached() {
        super.onAttached()

        // Registered after the base onAttached; with no interaction registry, no legend events
        // arrive.
        mapInteractions?.addMapListener(mapListener)
    }

    override fun onDetached() {
        super.onDetached()
        // Removed on detach so that map events stop reaching this listener.
        mapInteractions?.removeMapListener(mapListener)
    }

    override fun disableMapSync() {
        // The flag is cleared first, and the profile marker is removed before the content refresh.
        syncMapEnabled = false

        clearMarker()
        contentUpdater?.update()
    }

    override fun enableMapSync() {
        syncMapEnabled = true
        contentUpdater?.update()

        // The activity can be null once the fragment is detached; the night style is then not
        // applied.
        moduleFragment.activity?.let {
            if (ThemeUtils.shouldApplyNightStyle(it)) {
                moduleFragment.applyNightStyle()
            }
        }
    }

    /**
     * Starts false, so legend loads are ignored until enableMapSync is called.
     */
    private var syncMapEnabled: Boolean = false

    /**
     * Only onMapLegendLoaded acts. onMapLongClick returns false, onSnippetLongClick returns true,
     * and every other callback has an empty body.
     */
    private val mapListener = object : MapFragment.MapFragmentListener {
        override fun onMapTapped(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {}
        override fun onMapLongClick(fragment: MapFragment, point: LatLng): Boolean = false

        override fun onSnippetSelected(fragment: MapFragment, snippet: OoiSnippet) {}
        override fun onSnippetSecondaryTap(fragment: MapFragment, snippet: OoiSnippet) {}
        override fun onSnippetLongClick(fragment: MapFragment, snippet: OoiSnippet, from: LatLng) = true

        override fun onMarkerClicked(fragment: MapFragment, key: String, marker: Marker) {}
        override fun onSnippetMarkerClicked(fragment: MapFragment, snippet: OoiSnippet) {}
        override fun onSnippetsClicked(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {}
        override fun onMarkerLongClick(fragment: MapFragment, key: String, marker: Marker) {}
        override fun getMarkerInfoView(fragment: MapFragment, key: String, marker: Marker): View? = null
        override fun onMarkerInfoWindowClicked(fragment: MapFragment, key: String, marker: Marker) {}
        override fun onSnippetInfoClicked(fragment: MapFragment, snippet: OoiSnippet?) {}
        override fun getSnippetInfoView(fragment: MapFragment, snippet: OoiSnippet): View? = null

        override fun onLocationUpdate(fragment: MapFragment, location: Location) {}
        override fun onSegmentClick(fragment: MapFragment, segment: Segment, point: LatLng) {}
        override fun onSegmentLongClick(fragment: MapFragment, segment: Segment, point: LatLng) {}
        override fun onMapEvent(fragment: MapFragment, action: MapFragment.MapEvent) {}

        override fun onMapLegendLoaded(fragment: MapFragment, selectedMap: MapSettings) {
            // When a new legend loads while sync is on, disabling and re-enabling clears the
            // marker, refreshes the content twice and reapplies the night style if needed. This
            // runs only when a map controller is available.
            if (syncMapEnabled) {
                mapInteractions?.withMapController {
                    disableMapSync()
                    enableMapSync()
                }
            }
        }

        override fun onMapLayerChanged(fragment: MapFragment, option: MapStyleOption) {}
        override fun onSnippetDragStart(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {}
        override fun onSnippetDragEnd(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {}
    }
}
