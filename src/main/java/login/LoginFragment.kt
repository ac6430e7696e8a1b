/*
 * Inflates the sign-in layout and wires its button to an SDK login call with the trimmed username
 * and the password as typed. While the request runs, the button is disabled and the error text
 * hidden. On success the app's user is refreshed and the dialog dismissed; on failure the button
 * is enabled again and the error shown.
 */
package login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.dialog.BaseDialogFragment
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.OAApplication

/**
 * The sign-in screen: signs in through the SDK with username and password and loads the user's
 * profile; a failed sign-in shows its error and keeps the screen open.
 */
class LoginFragment : BaseDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val username = view.findViewById<EditText>(R.id.login_username)
        val password = view.findViewById<EditText>(R.id.login_password)
        val error = view.findViewById<TextView>(R.id.login_error)
        val button = view.findViewById<Button>(R.id.login_button)
        button.setOnClickListener {
            // The application context is used so the callback can still refresh the user after
            // this fragment is detached.
            val context = requireContext().applicationContext
            button.isEnabled = false
            error.visibility = View.GONE
            OAX(context).communityX().user().login(username.text.toString().trim(), password.text.toString()).async { session ->
                if (session != null) OAApplication.refreshUser(context)
                // The user refresh above runs even after the fragment has left its activity; the
                // view changes and dismiss below run only while it is still added.
                if (!isAdded) return@async
                if (session != null) {
                    dismiss()
                } else {
                    button.isEnabled = true
                    error.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        const val TAG = "login_dialog"

        @JvmStatic
        fun newInstance() = LoginFragment()
    }
}
