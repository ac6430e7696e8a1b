/*
 * Tests which codes the permission helper asks with, which permissions it asks for, and how its
 * result handlers turn a code and a grant array into a boolean callback. A themed activity hosts a
 * recording fragment. answeredCode replays the shadow activity's last request through the
 * activity, so the fragment's handler sees the code that actually reaches it. With no view, a
 * denial is reported at once; with a view, it first goes through a snackbar and a rationale
 * dialog.
 */
package app.permission

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zendelix.navigation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {

    companion object {
        /** The app's start reads the backend setting. */
        @BeforeClass @JvmStatic fun backend() { com.zendelix.showcase.TestBackend.start() }
    }

    /** Records the request codes its permission answers come back with. */
    class Host : Fragment() {
        /**
         * Appended in answer order, so last() is the code of the newest answer.
         */
        val codes = mutableListOf<Int>()
        /**
         * A real view is needed because the denial test hands host.requireView() to the helper for
         * its snackbar.
         */
        override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(requireContext())
        @Deprecated("") override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, grantResults: IntArray) { codes += code }
    }

    /**
     * The theme is set before setup so the AppCompat views are created under it.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(com.zendelix.alpeadriatrail.R.style.AppTheme) }.setup().get()
    /**
     * commitNow attaches the host and creates its view before any test runs.
     */
    private val host = Host().also { activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }

    /** The code the fragment gets back for its last request. */
    private fun answeredCode(): Int {
        val last = shadowOf(activity).lastRequestedPermission
        // IntArray(size) is all zeros, which is PERMISSION_GRANTED; only the delivered code
        // matters here.
        activity.onRequestPermissionsResult(last.requestCode, last.requestedPermissions, IntArray(last.requestedPermissions.size))
        return host.codes.last()
    }

    @Test
    fun asksForFineAndCoarseLocationAndReportsTheGrant() {
        var granted: Boolean? = null
        // Nothing is held yet, so the helper asks and returns false.
        assertEquals(false, PermissionHelper.requestLocationPermission(host))
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked)
        // Both permissions are granted under the code the fragment got back, so the callback
        // receives true.
        PermissionHelper.onLocationPermissionResult(activity, answeredCode(), asked.toTypedArray(), intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED), host.view, 0, 0) { granted = it }
        assertEquals(true, granted)
        shadowOf(activity.application).grantPermissions(*asked.toTypedArray())
        assertEquals(true, PermissionHelper.requestLocationPermission(host)) // held: nothing asked
    }

    @Test
    fun requestCodesAndResultHandlersMatch() {
        // Codes are location 12, the alternative location request 11, media 13 and camera 14.
        // Notification is asked from the activity, so its code 15 is read straight from the
        // shadow.
        PermissionHelper.requestLocationPermission(host); assertEquals(12, answeredCode())
        PermissionHelper.requestLocationPermissionAlt(host); assertEquals(11, answeredCode())
        PermissionHelper.requestMediaPermission(host); assertEquals(13, answeredCode())
        PermissionHelper.requestCameraPermission(host); assertEquals(14, answeredCode())
        PermissionHelper.requestNotificationPermission(activity)
        assertEquals(15, shadowOf(activity).lastRequestedPermission.requestCode)

        val results = mutableListOf<Boolean>()
        val cam = arrayOf(Manifest.permission.CAMERA)
        val loc = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With a null view each answer goes to the callback at once. Camera accepts only 14, and
        // location accepts 11 and 12 but not 13. A denied fine location is false even though
        // coarse was granted, and empty arrays are false.
        PermissionHelper.onCameraPermissionResult(activity, 14, cam, intArrayOf(PERMISSION_GRANTED), null, 0, 0) { results += it }
        PermissionHelper.onCameraPermissionResult(activity, 12, cam, intArrayOf(PERMISSION_GRANTED), null, 0, 0) { results += it }
        PermissionHelper.onLocationPermissionResult(activity, 11, loc, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED), null, 0, 0) { results += it }
        PermissionHelper.onLocationPermissionResult(activity, 13, loc, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED), null, 0, 0) { results += it }
        PermissionHelper.onLocationPermissionResult(activity, 12, loc, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED), null, 0, 0) { results += it } // fine denied
        PermissionHelper.onLocationPermissionResult(activity, 12, emptyArray(), IntArray(0), null, 0, 0) { results += it } // interrupted
        assertEquals(listOf(true, false, true, false, false, false), results)

        // Rationale texts are chosen by request code; media code 13 has neither a location nor a
        // camera message and yields an empty string.
        assertEquals(activity.getString(R.string.permission_camera_rationale_title), PermissionHelper.getRationaleTitle(activity, 14))
        assertEquals(activity.getString(R.string.permission_location_rationale_message), PermissionHelper.getRationaleMessage(activity, 11))
        assertEquals("", PermissionHelper.getRationaleMessage(activity, 13))
    }

    @Test
    fun denialWithViewOffersSettingsAndReportsFalse() {
        val results = mutableListOf<Boolean>()
        val loc = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        PermissionHelper.onLocationPermissionResult(activity, 12, loc, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED), host.requireView(), 0, 0) { results += it }
        // Idling lets the snackbar be shown before its action is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(results.isEmpty()) // answered through the snackbar
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The snackbar's action opened a rationale dialog that carries the location message.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.permission_location_rationale_message), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // Declining the dialog is what finally reports false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, results.first())
    }
}
