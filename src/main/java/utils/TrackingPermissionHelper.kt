package utils

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.DialogInterface
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import alert.AlertDialogFragment
import app.permission.PermissionHelper
import com.zendelix.navigation.R
import com.zendelix.showcase.framework.BaseFragment

/**
 * The permissions a track recording needs besides location: from Android 13 on, notifications,
 * since the recording runs with a notification. A permission the user refused for good is
 * explained in a dialog that leads to the app's notification settings.
 */
object TrackingPermissionHelper {
    private const val TAG_SETTINGS_DIALOG = "tracking_notification_settings_dialog"
    private const val PREFS = "tracking_permissions"

    @JvmStatic
    fun checkPermissions(fragment: BaseFragment): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        val context = fragment.requireContext()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return true
        val prefs = context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
        if (prefs.getBoolean("asked", false) && !fragment.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            fragment.showDialogFragment(
                AlertDialogFragment.builder()
                    .message("Recording needs notifications. Please allow them in the app settings.")
                    .positiveButton(context.getString(R.string.permission_dialog_settings))
                    .negativeButton(context.getString(R.string.permission_dialog_cancel))
                    .build(), TAG_SETTINGS_DIALOG
            )
        } else {
            prefs.edit().putBoolean("asked", true).apply()
            PermissionHelper.requestNotificationPermission(fragment.requireActivity())
        }
        return false
    }

    /** Opens the notification settings when the explanation dialog is confirmed. */
    @JvmStatic
    fun onDialogButtonClicked(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag != TAG_SETTINGS_DIALOG || which != DialogInterface.BUTTON_POSITIVE) return
        val context = fragment.context ?: return
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
