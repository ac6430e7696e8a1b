package app.navigation

import androidx.fragment.app.Fragment
import app.snippet.ContentListFragment
import app.ui.ContentModuleFragment
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/** Helpers of navigating between screens and along routes. */
object NavigationUtils {
    /** Head line of the toast shown when route guidance ended. */
    @JvmField
    val ENDED_NAVIGATION_HEAD_RES_ID = R.string.nav_navigation_ended

    /** Whether [feature] of a planned route marks a crossing (of [crossingType] when given). */
    @JvmStatic
    fun isCrossingFeature(feature: GeoJson, crossingType: String?): Boolean {
        val properties = feature.properties ?: return false
        return properties["type"] == "crossing" && (crossingType == null || properties["crossingType"] == crossingType)
    }

    /**
     * Shows [list] as the result list of [host]: titled [title], in [columns] columns when the host
     * shows the list view.
     */
    @JvmStatic
    fun attachContentList(host: Fragment, list: ContentListFragment, viewStates: Array<ContentModuleFragment.ViewState>, columns: Int, title: String) {
        if (!FragmentUtils.isSafe(host) || ContentModuleFragment.ViewState.LIST !in viewStates) return
        // A hidden list stays hidden: its host shows it once it has content.
        list.setTitle(title)
    }

    @JvmStatic
    fun openSnippet(fragment: Fragment, snippet: OoiSnippet) = FragmentUtils.openSnippet(fragment, snippet)
}
