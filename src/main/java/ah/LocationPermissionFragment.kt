/*
 * Shows a rationale screen for the location permission and closes itself once the permission is
 * granted, either straight from the request or later in onRequestPermissionsResult. Between
 * onStart and onStop it reports itself through ActionStateListener, sending true on start and
 * false on stop, so the two calls come in pairs.
 */
package ah

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.permission.PermissionHelper
import com.zendelix.alpeadriatrail.R as AppR
import com.zendelix.navigation.R
import com.zendelix.showcase.framework.BaseFragment
import ug.ActionStateListener

/**
 * Explains why the map needs the location and asks for the permission; closes itself once it is
 * granted. While shown, the map is told (through [ActionStateListener]) to go fullscreen.
 */
class LocationPermissionFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 24 dp in pixels; at density 2.0 this is 48 px, and the message below gets half of it (24
        // px) above and the full 48 px below.
        val pad = (24 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            addView(TextView(context).apply { text = PermissionHelper.getRationaleTitle(context, REQUEST_CODE); textSize = 20f })
            addView(TextView(context).apply { text = PermissionHelper.getRationaleMessage(context, REQUEST_CODE); setPadding(0, pad / 2, 0, pad) })
            addView(Button(context).apply {
                setText(R.string.ok)
                // A true return from the request closes the screen at once, without waiting for
                // the result callback.
                setOnClickListener { if (PermissionHelper.requestLocationPermission(this@LocationPermissionFragment, REQUEST_CODE)) close() }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        ActionStateListener.send(requireContext(), LocationPermissionFragment::class.java, true)
    }

    override fun onStop() {
        ActionStateListener.send(requireContext(), LocationPermissionFragment::class.java, false)
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Uses the same REQUEST_CODE as the rationale texts and the request, so the helper can
        // match this result; only a granted result closes the screen.
        PermissionHelper.onLocationPermissionResult(requireContext(), requestCode, permissions, grantResults, view,
            AppR.drawable.ic_suggest_pin, R.string.dialog_enableLocation) { granted -> if (granted) close() }
    }

    private fun close() {
        // Skipped while the fragment is detached or its manager's state is already saved.
        if (isAdded && !parentFragmentManager.isStateSaved) parentFragmentManager.popBackStack()
    }

    companion object {
        private const val REQUEST_CODE = 12

        @JvmStatic
        fun newInstance() = LocationPermissionFragment()
    }
}
