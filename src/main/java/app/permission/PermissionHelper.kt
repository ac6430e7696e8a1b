/*
 * Wraps Android runtime permission requests for camera, location, notifications and media, and
 * turns the results into one granted flag. Each request method returns true at once when the
 * permission is already held; otherwise it starts a system request with a fixed request code and
 * returns false. The host then passes its onRequestPermissionsResult data to
 * onCameraPermissionResult or onLocationPermissionResult, which pick the path by request code and
 * hand off to showPermissionSnackbar. That method tells the location singletons when location is
 * granted, and on denial shows a snackbar whose action opens a dialog linking to the app's
 * settings page. The request code used when asking must be one the result handlers and rationale
 * lookups match (14 camera, 11 or 12 location), or the result is reported as false.
 */
package app.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import app.display.DisplayUtils
import com.zendelix.navigation.R
import common.toStyledText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref
import location.LocationCache
import location.LocationRepository
import location.LocationUpdater

object PermissionHelper {

    /**
     *
     * Requests the camera permission if not already granted.
     *
     */
    @JvmStatic
    fun requestCameraPermission(fragment: Fragment): Boolean {
        val context = fragment.requireContext()

        var granted = true

        if (!hasCameraPermission(context)) {
            granted = false
            // Code 14 is what onCameraPermissionResult and the rationale lookups match on. The
            // outcome arrives later through the host's result callback, so false here means a
            // request was started, not that it was refused.
            fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), 14)
        }

        return granted
    }

    /**
     *
     * Requests the location permission if not already granted.
     *
     */
    @JvmStatic
    @JvmOverloads
    fun requestLocationPermission(fragment: Fragment, requestCode: Int = 12): Boolean {
        val context = fragment.requireContext()

        var granted = true

        // Fine and coarse are asked for together, and hasLocationPermission needs both, so holding
        // only coarse still triggers a request.
        if (!hasLocationPermission(context)) {
            granted = false
            fragment.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                requestCode
            )
        }

        return granted
    }

    /**
     *
     * Requests the location permission if not already granted with 11 as request code.
     *
     */
    @JvmStatic
    fun requestLocationPermissionAlt(fragment: Fragment): Boolean =
        requestLocationPermission(fragment, 11)

    /**
     *
     * Requests the notification permission if not already granted.
     *
     */
    @JvmStatic
    fun requestNotificationPermission(activity: Activity): Boolean {
        // Below Android 13 posting notifications needs no runtime grant, so this reports granted
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true

        var granted = true

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            granted = false

            // This uses the Activity's own requestPermissions with code 15, so the result goes to
            // that activity's callback rather than to a fragment.
            activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                15,
            )
        }

        return granted
    }

    @JvmStatic
    fun onCameraPermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        rootView: View?,
        rationaleDialogIcon: Int,
        rationaleDialogMessage: Int,
        callback: (Boolean) -> Unit,
    ) {
        // Only code 14 counts as a camera result. Any other code reports false without reading
        // grantResults, so a location result passed here gives callback(false).
        when (requestCode) {
            14 -> {
                showPermissionSnackbar(
                    context,
                    requestCode,
                    permissions,
                    grantResults,
                    R.string.permission_camera_denied,
                    rootView,
                    rationaleDialogIcon,
                    rationaleDialogMessage
                ) {
                    callback(it)
                }
            }

            else -> {
                callback(false)
            }
        }
    }

    @JvmStatic
    fun onLocationPermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        rootView: View?,
        rationaleDialogIcon: Int,
        rationaleDialogMessage: Int,
        callback: (Boolean) -> Unit,
    ) {
        // Codes 11 and 12 take the same snackbar path with the same message. Any other code
        // reports false without reading grantResults.
        when (requestCode) {
            11 -> {

                showPermissionSnackbar(
                    context,
                    requestCode,
                    permissions,
                    grantResults,
                    R.string.permission_location_denied,
                    rootView,
                    rationaleDialogIcon,
                    rationaleDialogMessage
                ) {
                    callback(it)
                }
            }

            12 -> {
                showPermissionSnackbar(
                    context,
                    requestCode,
                    permissions,
                    grantResults,
                    R.string.permission_location_denied,
                    rootView,
                    rationaleDialogIcon,
                    rationaleDialogMessage
                ) {
                    callback(it)
                }
            }

            else -> {
                callback(false)
            }
        }
    }

    /**
     * Builds the dialog opened from the snackbar action. Its title comes from getRationaleTitle by
     * request code, so an unlisted code gives an empty title. The granted flag is the same
     * BooleanRef that the snackbar's dismiss callback reads.
     */
    private fun showSettingsDialog(
        context: Context,
        requestCode: Int,
        rationaleDialogIcon: Int,
        rationaleDialogMessage: Int,
        callback: (Boolean) -> Unit,
        granted: Ref.BooleanRef,
        it: View,
    ) {
        // The settings action opens this app's details page, since the system dialog may stop
        // offering a permission once it has been denied. The cancel-labelled action reports
        // granted, which is false whenever this dialog can be reached.
        MaterialAlertDialogBuilder(context, R.style.PermissionDialogTheme)
            .setTitle(getRationaleTitle(context, requestCode))
            .setNegativeButton(context.getString(R.string.permission_dialog_cancel)) { dialog, which ->
                callback(granted.element)
            }
            .setPositiveButton(context.getString(R.string.permission_dialog_settings)) { _, _ ->
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.packageName),
                    )
                )
            }
            .apply {
                // Zero means no resource was supplied. In that case the icon is left out and the
                // message falls back to the request-code default from getRationaleMessage.
                if (rationaleDialogIcon != 0) {
                    setIcon(rationaleDialogIcon)
                }
                if (rationaleDialogMessage != 0) {
                    setMessage(context.getString(rationaleDialogMessage).toStyledText())
                } else {
                    setMessage(getRationaleMessage(context, requestCode).toStyledText())
                }
            }.show()
    }

    @JvmStatic
    fun hasCameraPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean {
        var granted = true

        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Both checks are folded with &&, so the result is true only when fine and coarse are each
        // granted. Once the flag is false, the later check is short-circuited and never runs.
        for (permission in permissions) {
            granted = granted && ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }

        return granted
    }

    fun hasMediaPermission(context: Context): Boolean {
        // From Android 13, image reads need READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE, so
        // the permission checked depends on the API level.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun requestMediaPermission(fragment: Fragment): Boolean {
        val context = fragment.requireContext()

        var granted = true

        if (!hasMediaPermission(context)) {
            granted = false

            // The permission requested must match the one hasMediaPermission checks on the same
            // API level, or granting it would never make that check return true.
            fragment.requestPermissions(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                )
                else arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                ), 13
            )
        }

        return granted
    }

    /**
     * Reduces the result arrays to one granted flag and reports it through callback. Empty arrays,
     * which Android delivers when the request was interrupted, count as denial. When the
     * permission is denied and both a root view and a nonzero message resource are given, the
     * report waits for the snackbar to be dismissed instead of being made at once.
     */
    fun showPermissionSnackbar(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        snackbarMessage: Int,
        rootView: View?,
        rationaleDialogIcon: Int,
        rationaleDialogMessage: Int,
        callback: (Boolean) -> Unit,
    ) {
        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            // BooleanRef lets the snackbar's dismiss callback and the settings dialog read the
            // same flag after this method returns.
            val granted = Ref.BooleanRef()
            granted.element = true
            // Every entry must be PERMISSION_GRANTED, so results [GRANTED, DENIED] leave the flag
            // false. Only grantResults is read here; permissions is checked only for emptiness.
            grantResults.forEachIndexed { i, result ->
                granted.element = granted.element && result == PackageManager.PERMISSION_GRANTED
            }

            // This runs only for location codes 11 and 12. The updater, cache and repository are
            // told in that order, all before the callback fires.
            if (granted.element &&
                (requestCode == 12 ||
                        requestCode == 11)
            ) {
                LocationUpdater.getInstance(context).onLocationPermissionGranted()
                LocationCache.getInstance(context).onLocationPermissionGranted()
                LocationRepository.getInstance(context).onLocationPermissionGranted()
            }

            // With no root view or no message there is nothing to show, so a denial is reported at
            // once.
            if (granted.element || rootView == null || snackbarMessage == 0) {
                callback(granted.element)
            } else {
                // granted is false on this path. The callback runs on dismissal, and can run a
                // second time from the settings dialog's cancel action.
                Snackbar
                    .make(
                        rootView,
                        snackbarMessage,
                        Snackbar.LENGTH_LONG
                    )
                    .setActionTextColor(ContextCompat.getColor(context, R.color.permission_snackbar_action))
                    .setAction(R.string.permission_snackbar_action) {
                        showSettingsDialog(
                            context,
                            requestCode,
                            rationaleDialogIcon,
                            rationaleDialogMessage,
                            callback,
                            granted,
                            it
                        )
                    }
                    .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            callback(granted.element)
                            super.onDismissed(transientBottomBar, event)
                        }
                    })
                    .apply {
                        // keep the snackbar clear of the bottom inset
                        val params = view.layoutParams
                        // Margins are set only on FrameLayout params; other layout param types are
                        // assigned back unchanged. The bottom margin becomes the inset plus the
                        // left margin, so an inset of 48 with a left margin of 16 gives 64.
                        if (params is FrameLayout.LayoutParams) {
                            params.setMargins(
                                params.leftMargin,
                                params.topMargin,
                                params.rightMargin,
                                DisplayUtils.getBottomInset(context) + params.leftMargin
                            )
                        }
                        // Assigning the params back makes the view re-lay itself out with the
                        // changed margins.
                        view.layoutParams = params
                    }
                    .show()
            }
        } else {
            callback(false)
        }
    }

    /**
     * Codes 14, 12 and 11 map to a rationale string. Any other code, including 13 and 15, gives an
     * empty string.
     */
    fun getRationaleMessage(context: Context, requestCode: Int): String {
        return when (requestCode) {
            14 -> {
                context.getString(R.string.permission_camera_rationale_message)
            }

            12, 11 -> {
                context.getString(R.string.permission_location_rationale_message)
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Uses the same code mapping as getRationaleMessage, but returns the dialog title.
     */
    fun getRationaleTitle(context: Context, requestCode: Int): String {
        return when (requestCode) {
            14 -> {
                context.getString(R.string.permission_camera_rationale_title)
            }

            12, 11 -> {
                context.getString(R.string.permission_location_rationale_title)
            }

            else -> {
                ""
            }
        }
    }
}
