package app.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.MapStyleViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import util.latLngToApiLocation

/** Screens showing the map in 3D. */
object FlightRequests {
    private const val ARG_ZOOM = "flight_zoom"
    private const val ARG_LAT = "flight_lat"
    private const val ARG_LNG = "flight_lng"

    /** A 3D view of the map around [center] at [zoom], titled [title]. */
    @JvmStatic
    fun create3dFlight(zoom: Double, center: LatLng, title: String): WebViewModuleFragment =
        Flight3dFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putDouble(ARG_ZOOM, zoom)
                putDouble(ARG_LAT, center.latitude)
                putDouble(ARG_LNG, center.longitude)
            }
        }

    /** Loads the 3D map page for the stored camera into its web view. */
    class Flight3dFragment : WebViewModuleFragment() {
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val args = requireArguments()
            val center = latLngToApiLocation(LatLng(args.getDouble(ARG_LAT), args.getDouble(ARG_LNG)))
            ViewModelProvider(this)[MapStyleViewModel::class.java]
                .loadMapUrl(null, args.getDouble(ARG_ZOOM), center, false)
                .observe(viewLifecycleOwner) { url -> if (url != null) webView?.loadUrl(url) }
        }
    }
}
