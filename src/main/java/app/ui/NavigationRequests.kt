/*
 * Creates a module that asks for a latitude and longitude and, on OK, moves the map camera there
 * at zoom 14 and pops itself. create stores the destination and module source by name in the
 * arguments. Input is checked before anything moves, and invalid fields get an error message.
 */
package app.ui

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.showcase.framework.BaseModuleFragment
import modules.ModuleSource

/** Screens that take the user to a place. */
object NavigationRequests {
    enum class Destination { SHOW_ON_MAP }

    private const val ARG_DESTINATION = "destination"
    private const val ARG_SOURCE = "source"
    private const val ZOOM = 14.0

    @JvmStatic
    fun create(destination: Destination, source: ModuleSource): BaseModuleFragment = CoordinatesFragment().apply {
        arguments = Bundle().apply {
            putString(ARG_DESTINATION, destination.name)
            putString(ARG_SOURCE, source.name)
        }
    }

    /** Asks for latitude and longitude and moves the map there. */
    class CoordinatesFragment : BaseModuleFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = inflater.context
            // The decimal and signed flags allow fractions and negative values, needed for
            // southern latitudes and western longitudes.
            val numbers = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            val lat = EditText(context).apply { inputType = numbers; hint = "lat" }
            val lng = EditText(context).apply { inputType = numbers; hint = "lng" }
            val ok = Button(context).apply { setText(android.R.string.ok) }
            ok.setOnClickListener {
                // An empty or malformed field becomes null, which the check below treats like an
                // out-of-range value.
                val latitude = lat.text.toString().toDoubleOrNull()
                val longitude = lng.text.toString().toDoubleOrNull()
                // Both ranges are inclusive: 90 and -180 pass, while 90.5 fails.
                if (latitude == null || longitude == null || latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
                    // Each field gets its own error and a valid field's old error is cleared; for
                    // example, latitude 95 with longitude 10 marks only the latitude.
                    lat.error = if (latitude == null || latitude !in -90.0..90.0) "-90 … 90" else null
                    lng.error = if (longitude == null || longitude !in -180.0..180.0) "-180 … 180" else null
                    return@setOnClickListener
                }
                val position = CameraPosition.Builder().target(LatLng(latitude, longitude)).zoom(ZOOM).build()
                // The camera move is requested before the screen is popped.
                withMapController { MapSearchFragment.moveCamera(position, it) }
                navigator().pop()
            }
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // 16 dp converted with the screen density, for example 48 px at density 3.
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                addView(lat)
                addView(lng)
                addView(ok)
            }
        }
    }
}
