package account

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.OAApplication

/**
 * Headless fragment that signs the user out: ends the community session, removes the user's
 * synced data from the device and reloads the (now empty) current user. Its parent fragment, if
 * a [LogoutListener], is told when it is done; otherwise it removes itself.
 */
class LogoutFragment : Fragment() {

    interface LogoutListener {
        fun onLogoutFinished(fragment: LogoutFragment, logoutResult: JavaResult<Unit>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext().applicationContext
        val sessionLogout = OAX(context).communityX().user().logout()
        val dataLogout = RepositoryManager.instance(context).logoutUser()
        BaseRequest.of {
            sessionLogout.syncResult().getOrThrow()
            dataLogout.syncResult().getOrThrow()
        }.async { result ->
            OAApplication.refreshUser(context)
            val failure = if (result == null) IllegalStateException("logout failed") else null
            val listener = parentFragment as? LogoutListener
            if (listener != null) {
                listener.onLogoutFinished(this, JavaResult(result, failure))
            } else if (isAdded) {
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            }
        }
    }

    companion object {
        @JvmStatic
        fun create() = LogoutFragment()

        @JvmStatic
        fun newInstance() = LogoutFragment()
    }
}
