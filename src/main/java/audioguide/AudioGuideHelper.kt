package audioguide

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import alert.AlertDialogFragment
import com.zendelix.navigation.R
import com.zendelix.showcase.framework.BaseFragment

/** The audio guide follows the user's position, so it needs the device's location turned on. */
object AudioGuideHelper {
    private const val TAG_ENABLE_LOCATION = "audio_guide_enable_location_dialog"

    /** True when location is on; otherwise asks the user to turn it on and returns false. */
    @JvmStatic
    fun canUseLocation(fragment: BaseFragment): Boolean {
        val manager = fragment.requireContext().getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (manager != null && LocationManagerCompat.isLocationEnabled(manager)) return true
        fragment.showDialog(
            AlertDialogFragment.builder()
                .message(fragment.getString(R.string.dialog_enableLocation))
                .positiveButton(fragment.getString(R.string.ok))
                .negativeButton(fragment.getString(R.string.cancel))
                .build(), TAG_ENABLE_LOCATION
        )
        return false
    }

    /** Opens the system location settings after a "yes" in the dialog of [canUseLocation]. */
    @JvmStatic
    fun onDialogButtonClicked(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag == TAG_ENABLE_LOCATION && which == DialogInterface.BUTTON_POSITIVE) {
            fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }
}
