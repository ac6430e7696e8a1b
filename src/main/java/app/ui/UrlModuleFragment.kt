/*
 * Keeps the "token" query parameter of the shown URL in step with the community user's active
 * session. onCreate checks this, and so does every emission of the current-user LiveData. When the
 * session and the URL disagree, the fragment pops itself and shows a new instance with the
 * corrected URL. The new instance runs the same check, finds that session and URL agree, and does
 * nothing.
 */
package app.ui

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Observer
import app.annotation.MarkerAnnotation
import app.viewmodel.CurrentUserStore
import com.zendelix.sdk.objects.ooi.verbose.User

class UrlModuleFragment : WebViewModuleFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openUrlWithToken()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        CurrentUserStore.get(this).observe(observerOwner(), Observer { onUserLoaded(it) })
    }

    private fun onUserLoaded(user: User?) {
        openUrlWithToken()
    }

    private fun openUrlWithToken() {
        val url = this.url ?: return

        val activeSession = sdk().communityX().user().activeSession
        val sessionToken = activeSession?.token

        val uri = Uri.parse(url)

        // A "token" parameter with an empty value counts as absent.
        val urlContainsToken = uri.getQueryParameter(PARAM_TOKEN)?.isNotEmpty() == true
        val shouldAddToken = sessionToken != null && !urlContainsToken
        val shouldRemoveToken = sessionToken == null && urlContainsToken

        // Three cases are possible. With session token "abc" and URL "page?a=1", the URL becomes
        // "page?a=1&token=abc". With no session and "page?a=1&token=abc", it becomes "page?a=1".
        // When both a session and a URL token exist, the URL is kept as is, even if the two tokens
        // differ.
        when {
            shouldAddToken -> {
                navigator().pop()
                navigator().showFragment(newInstance(appendToken(uri, sessionToken!!).toString(), moduleTitle()), null)
            }
            shouldRemoveToken -> {
                navigator().pop()
                navigator().showFragment(newInstance(removeTokenParameter(uri).toString(), moduleTitle()), null)
            }
        }
    }

    private fun appendToken(uri: Uri, token: String): Uri {
        return uri.buildUpon()
            .appendQueryParameter(PARAM_TOKEN, token)
            .build()
    }

    private fun removeTokenParameter(uri: Uri): Uri {
        val queryParamNames: Set<String> = uri.queryParameterNames

        // The query is rebuilt without any "token" entry. getQueryParameter returns only the first
        // value of a name, so a repeated parameter keeps only its first value.
        val builder = uri.buildUpon().clearQuery()
        for (paramName in queryParamNames) {
            if (paramName == PARAM_TOKEN) {
                continue
            }

            val queryParam = uri.getQueryParameter(paramName)
            builder.appendQueryParameter(paramName, queryParam)
        }

        return builder.build()
    }

    companion object {

        private val PARAM_TOKEN = "token"

        @MarkerAnnotation
        fun newInstance(url: String,
                        title: String? = null,
                        triggerSyncOnClose: Boolean = false): UrlModuleFragment {
            val fragment = UrlModuleFragment()

            val args = Bundle()
            args.putString("url", url)
            args.putString("module_title", title)
            args.putBoolean(WebViewModuleFragment.getTriggerSyncOnCloseKey(), triggerSyncOnClose)
            fragment.arguments = args

            return fragment
        }
    }

}
