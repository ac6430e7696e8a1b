package permissions

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.permission.PermissionHelper
import com.zendelix.navigation.R

/** The location permission of screens that need the user's position. */
object LocationPermissions {

    /** True if granted; otherwise the permission is requested and the answer arrives in onRequestPermissionsResult. */
    @JvmStatic
    fun checkOrRequest(fragment: Fragment): Boolean = PermissionHelper.requestLocationPermission(fragment)

    /**
     * Reports the answer to [callback]; a refusal is shown in a snackbar on [view] that leads to a
     * dialog (with [iconRes] and [messageRes]) explaining how to grant it in the settings.
     */
    @JvmStatic
    fun handleResult(
        context: Context, requestCode: Int, permissions: Array<String>, grantResults: IntArray,
        view: View?, iconRes: Int, messageRes: Int, callback: (Boolean) -> Unit
    ) = PermissionHelper.showPermissionSnackbar(
        context, requestCode, permissions, grantResults, R.string.permission_location_denied,
        view, iconRes, messageRes, callback
    )
}
