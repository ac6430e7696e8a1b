package gettingthere

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import alert.AlertDialogFragment
import app.ui.MapModuleFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/** Directions to a map object, handed to one of the installed map and navigation apps. */
object GettingThereHelper {
    /** The tag MapModuleFragment handles the choice under. */
    private const val TAG_DIALOG = "map_module_getting_there_dialog"

    private fun geoIntent(snippet: OoiSnippet): Intent? = snippet.point?.let {
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:${it.latitude},${it.longitude}?q=${it.latitude},${it.longitude}(${Uri.encode(snippet.title ?: "")})"))
    }

    private fun apps(fragment: MapModuleFragment, intent: Intent): List<ResolveInfo> =
        fragment.requireContext().packageManager.queryIntentActivities(intent, 0)

    /** Lets the user pick the app; the answer comes back to the fragment as the list index. */
    @JvmStatic
    fun showGettingThereOptions(fragment: MapModuleFragment, snippet: OoiSnippet) {
        val intent = geoIntent(snippet) ?: return
        val pm = fragment.requireContext().packageManager
        val labels = apps(fragment, intent).map { it.loadLabel(pm).toString() }
        if (labels.isEmpty()) return
        fragment.showDialog(AlertDialogFragment.builder().title(snippet.title).items(labels).build(), TAG_DIALOG)
    }

    /** Opens the directions in the app at [which] of the list shown by [showGettingThereOptions]. */
    @JvmStatic
    fun openGettingThere(fragment: MapModuleFragment, snippet: OoiSnippet, which: Int) {
        val intent = geoIntent(snippet) ?: return
        val app = apps(fragment, intent).getOrNull(which)?.activityInfo ?: return
        fragment.startActivity(intent.setClassName(app.packageName, app.name))
    }
}
