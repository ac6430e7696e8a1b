package app.ui

import android.webkit.WebView
import org.json.JSONException
import org.json.JSONObject

/** Reads values out of the page shown in a web view. */
object ScriptRunner {
    /**
     * Reads the user id and session token the login page stores in its local storage ("userId",
     * "token"); [clear] removes them from the page afterwards. [callback] gets null for a value
     * that is missing (or for both when no page is shown).
     */
    @JvmStatic
    fun extractLoginData(webView: WebView?, clear: Boolean, callback: (String?, String?) -> Unit) {
        if (webView == null) {
            callback(null, null)
            return
        }
        val removal = if (clear) "localStorage.removeItem('userId');localStorage.removeItem('token');" else ""
        val script = "(function(){var d={userId:localStorage.getItem('userId'),token:localStorage.getItem('token')};$removal return d;})()"
        webView.evaluateJavascript(script) { result ->
            try {
                val json = JSONObject(result ?: "null")
                callback(json.optString("userId").takeIf { !json.isNull("userId") && it.isNotEmpty() },
                    json.optString("token").takeIf { !json.isNull("token") && it.isNotEmpty() })
            } catch (e: JSONException) {
                callback(null, null)
            }
        }
    }
}
