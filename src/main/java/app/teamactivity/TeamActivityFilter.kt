package app.teamactivity

import android.app.Application
import android.content.Context
import app.settings.AppSettings
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Sorts team activities for the signed-in user: created by the user, joined (the user may edit it
 * as a member), or an invitation (the user may only view it).
 */
object TeamActivityFilter {
    private fun userId(context: Context): String? =
        (context.applicationContext as? Application)?.let { AppSettings.getInstance(it).value?.id }

    private fun permissions(snippet: OoiSnippet): List<Permission> = snippet.meta?.permissions ?: emptyList()

    @JvmStatic
    fun isCreated(snippet: OoiSnippet, context: Context): Boolean {
        val me = userId(context) ?: return false
        return snippet.meta?.author?.id == me
    }

    @JvmStatic
    fun isJoined(snippet: OoiSnippet, context: Context): Boolean =
        !isCreated(snippet, context) && Permission.EDIT in permissions(snippet)

    @JvmStatic
    fun isInvitation(snippet: OoiSnippet, context: Context): Boolean =
        !isCreated(snippet, context) && Permission.VIEW_OF in permissions(snippet) && Permission.EDIT !in permissions(snippet)
}
