/*
 * Web view screen for resetting a password that watches navigation for the app's changed-password
 * link. When that link is reached, handleUrl reports it as handled and reads login data from the
 * page through ScriptRunner. If both a user id and a token come back, it prepares the community
 * login, requests a community sync and resets the navigator toward the community module; otherwise
 * it logs a warning and only resets. create and createWithTitle build the arguments that carry the
 * reset URL and a module title.
 */
package app.ui

import android.net.Uri
import android.os.Bundle
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import app.annotation.MarkerAnnotation
import helpers.LogUtils
import fragments.FragmentType

class PasswordResetFragment : WebViewModuleFragment() {

    override fun handleUrl(url: String?): Boolean {
        var handled = false

        if (url != null) {
            // A URL matches when its scheme equals either the generic or the custom app scheme and
            // its host equals the changed-password host, all ignoring case. For example, an
            // upper-case custom scheme with the right host still matches, while a null scheme or
            // host never does.
            val uri: Uri? = Uri.parse(url)

            if (uri != null) {
                val genericScheme: String = getString(R.string.app_uri_scheme_generic)

                val customScheme: String = getString(com.zendelix.navigation.R.string.app__url_scheme)
                val host: String = getString(R.string.app_uri_host_changed_password)


                if (
                    (genericScheme.equals(uri.scheme, ignoreCase = true) ||
                            customScheme.equals(uri.scheme, ignoreCase = true)) &&
                    host.equals(uri.host, ignoreCase = true)
                ) {
                    // handled is set to true for any matching URL, whatever the callback receives.
                    ScriptRunner
                        .extractLoginData(
                            webView,
                            true,
                            callback = { userId: String?, token: String? ->
                                if (userId != null && token != null) {
                                    oax.community().user().prepareLogin(userId, token)
                                    RepositoryManager.instance(context).requestCommunitySync()
                                    navigator.reset()

                                    // The navigator switches to the community module only if it
                                    // does not already hold it after the reset.
                                    if (!navigator.hasModule(FragmentType.COMMUNITY)) {
                                        navigator.switchTo(FragmentType.COMMUNITY)
                                    }
                                } else {
                                    LogUtils.warn(
                                        PasswordResetFragment::class.java.getName(),
                                        "Failed to extract LoginData"
                                    )
                                    navigator.reset()
                                }

                            })

                    handled = true
                }
            }
        }

        return handled
    }

    companion object {
        @JvmStatic
        @MarkerAnnotation
        fun create(oa: OAX, token: String): PasswordResetFragment {
            // Delegates with no title, so the default change-password title is used.
            return this.createWithTitle(oa, token)
        }

        @JvmStatic
        @MarkerAnnotation
        fun createWithTitle(oa: OAX, token: String, title: String? = null): PasswordResetFragment {
            val args = Bundle()
            // The reset URL is built from the token; a null title falls back to the
            // change-password string.
            args.putString("url", oa.community().user().getResetPasswordUrl(false, token))
            args.putString(
                "module_title",
                title ?: oa.context.getString(com.zendelix.navigation.R.string.community_changePassword)
            )

            val fragment = PasswordResetFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
