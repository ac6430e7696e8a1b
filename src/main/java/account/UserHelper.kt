/*
 * Hands the stored user to a callback at most once: currentUser observes the AppSettings LiveData
 * and removes its observer on the first value, and isLoggedIn turns that value into present or
 * absent.
 */
package account

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.settings.AppSettings
import com.zendelix.sdk.objects.ooi.verbose.User

/** Reads the current user once, after the stored user has been loaded. */
object UserHelper {
    @JvmStatic
    fun currentUser(fragment: Fragment, callback: (User?) -> Unit) {
        val data = AppSettings.getInstance(fragment.requireActivity().application)
        // The view lifecycle is used once a view exists, so the observer goes away with the view;
        // before onCreateView the fragment's own lifecycle is used.
        val owner = if (fragment.view != null) fragment.viewLifecycleOwner else fragment
        data.observe(owner, object : Observer<User?> {
            override fun onChanged(value: User?) {
                data.removeObserver(this)
                callback(value)
            }
        })
    }

    @JvmStatic
    fun isLoggedIn(fragment: Fragment, callback: (Boolean) -> Unit) = currentUser(fragment) { callback(it != null) }
}
