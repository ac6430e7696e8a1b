/*
 * Callback that reports an action chosen for a given snippet.
 */
package app.snippet

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

interface SnippetActionListener {
    fun onSnippetAction(snippet: OoiSnippet, action: SnippetAction)
}
