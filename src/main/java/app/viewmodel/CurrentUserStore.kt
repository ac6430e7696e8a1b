/*
 * Hands screens the signed-in user as LiveData; the instance method and every companion function
 * return the same AppSettings LiveData for the application.
 */
package app.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.settings.AppSettings
import com.zendelix.sdk.objects.ooi.verbose.User

/** Gives screens the signed-in user as LiveData (null while signed out). */
class CurrentUserStore(app: Application) : AndroidViewModel(app) {
    fun getUser(): LiveData<User> = AppSettings.getInstance(getApplication())

    companion object {
        // Reaches the application through the fragment's activity, so it throws when the fragment
        // is not attached; the four functions below only delegate here.
        @JvmStatic
        fun of(fragment: Fragment): LiveData<User> = AppSettings.getInstance(fragment.requireActivity().application)

        @JvmStatic
        fun getUser(fragment: Fragment): LiveData<User> = of(fragment)

        @JvmStatic
        fun get(fragment: Fragment): LiveData<User> = of(fragment)

        @JvmStatic
        fun forFragment(fragment: Fragment): LiveData<User> = of(fragment)

        @JvmStatic
        fun liveUser(fragment: Fragment): LiveData<User> = of(fragment)
    }
}
