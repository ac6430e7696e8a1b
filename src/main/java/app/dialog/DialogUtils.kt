/*
 * Holds user-tier checks, feature-access callbacks and small prompts for fragments. The tier
 * checks all reduce to the membership's pro flag. The access requests ask FeatureChecker and
 * answer at once, only while the fragment is active. The signed-in state is observed on the app's
 * user LiveData and reported only when it changes. A confirmation dialog and a storage-permission
 * check round it off.
 */
package app.dialog

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import app.feature.FeatureChecker
import app.navigation.FragmentUtils
import app.settings.AppSettings
import com.zendelix.sdk.objects.ooi.verbose.User

/** Access checks for the signed-in user and the small confirmation prompts around them. */
object DialogUtils {
    fun interface BooleanCallback {
        fun onResult(value: Boolean)
    }

    fun interface UserCallback {
        fun onResult(user: User?)
    }

    /**
     * The app-wide AppSettings instance serves as the LiveData of the signed-in user.
     */
    private fun user(fragment: Fragment): LiveData<User> = AppSettings.getInstance(fragment.requireActivity().application)

    /**
     * Uses the view's lifecycle when a view exists, so observers stop with the view. Without a
     * view, getting viewLifecycleOwner would throw.
     */
    private fun owner(fragment: Fragment): LifecycleOwner = if (fragment.view != null) fragment.viewLifecycleOwner else fragment

    @JvmStatic
    fun isPro(user: User?): Boolean = user?.membership?.isProUser == true

    /**
     * Every tier below is the same test as isPro.
     */
    @JvmStatic
    fun isPremium(user: User?): Boolean = isPro(user)

    @JvmStatic
    fun hasDetailAccess(user: User?): Boolean = isPro(user)

    @JvmStatic
    fun hasMyMapAccess(user: User?): Boolean = isPro(user)

    @JvmStatic
    fun hasReachabilityAccess(user: User?): Boolean = isPro(user)

    /** Calls [callback] now with whether the paid feature may be used. */
    private fun access(fragment: Fragment, callback: BooleanCallback) {
        // Calls back synchronously, and not at all when the fragment is inactive, so callers must
        // not wait for an answer then.
        if (FragmentUtils.isActive(fragment)) callback.onResult(FeatureChecker.isAvailable(fragment.requireContext()))
    }

    /**
     * Unlike access, this always calls back, with false for an inactive fragment, and it asks
     * hasPremium instead of isAvailable.
     */
    @JvmStatic fun checkProAccess(fragment: Fragment, callback: BooleanCallback) =
        callback.onResult(FragmentUtils.isActive(fragment) && FeatureChecker.hasPremium(fragment.requireContext()))

    /**
     * All these requests and checks share the same access test.
     */
    @JvmStatic fun requestProAccess(fragment: Fragment, callback: BooleanCallback) = access(fragment, callback)
    @JvmStatic fun requestOfflineAccess(fragment: Fragment, callback: BooleanCallback) = access(fragment, callback)
    @JvmStatic fun request3dAccess(fragment: Fragment, callback: BooleanCallback) = access(fragment, callback)
    @JvmStatic fun checkMyMapAccess(fragment: Fragment, callback: BooleanCallback) = access(fragment, callback)
    @JvmStatic fun checkReachabilityAccess(fragment: Fragment, callback: BooleanCallback) = access(fragment, callback)
    @JvmStatic fun checkOfflineAccess(fragment: Fragment, callback: BooleanCallback) = access(fragment, callback)
    @JvmStatic fun checkSkylineAccess(fragment: Fragment, callback: BooleanCallback) = access(fragment, callback)

    /** Reports whether a user is signed in, now and whenever that changes. */
    @JvmStatic
    fun observeBoolean(fragment: Fragment, callback: BooleanCallback) {
        // The first emission is always reported, since null differs from both answers. After that,
        // only changes are reported: the users A, B, none give true, then false.
        var last: Boolean? = null
        user(fragment).observe(owner(fragment)) { user ->
            val signedIn = user != null
            if (signedIn != last) {
                last = signedIn
                callback.onResult(signedIn)
            }
        }
    }

    @JvmStatic
    fun onResult(fragment: Fragment, callback: BooleanCallback) = observeBoolean(fragment, callback)

    /** Calls [callback] with the signed-in user (null when signed out). */
    @JvmStatic
    fun withUser(fragment: Fragment?, callback: UserCallback) {
        // A null or inactive fragment gets no callback. The value may still be null when no user
        // is stored.
        if (fragment != null && FragmentUtils.isActive(fragment)) callback.onResult(user(fragment).value)
    }

    @JvmStatic
    fun requestUser(fragment: Fragment, callback: UserCallback) = withUser(fragment, callback)

    /** Asks the user to confirm; [callback] gets true for OK, false for cancel. */
    @JvmStatic
    fun askConfirmation(fragment: Fragment, callback: BooleanCallback) {
        if (!FragmentUtils.isActive(fragment)) return
        // Cancelling with back or outside taps also reports false.
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(android.R.string.dialog_alert_title)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback.onResult(true) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback.onResult(false) }
            .setOnCancelListener { callback.onResult(false) }
            .show()
    }

    @JvmStatic
    fun askPermission(fragment: Fragment, callback: BooleanCallback) = askConfirmation(fragment, callback)

    /** Reports whether the app may read the user's images; asks for it when it may not. */
    @JvmStatic
    fun requestStoragePermission(fragment: Fragment, callback: BooleanCallback) {
        // From Android 13 (API 33), reading images needs READ_MEDIA_IMAGES instead of storage
        // access.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
        val granted = ContextCompat.checkSelfPermission(fragment.requireContext(), permission) == PackageManager.PERMISSION_GRANTED
        // The answer to the request arrives later in the fragment's permission-result callback.
        // This callback only gets the current state, false while asking.
        if (!granted) fragment.requestPermissions(arrayOf(permission), REQUEST_STORAGE)
        callback.onResult(granted)
    }

    /**
     * Identifies this request in the fragment's permission-result callback.
     */
    private const val REQUEST_STORAGE = 4711
}
