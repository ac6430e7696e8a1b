/*
 * Lists the actions a user profile can ask for and carries each out in perform. Tracks and tours
 * both open a map search for tours whose author is the user, and baskets do the same for baskets.
 * The home region action opens that region, the homepage opens in a browser, and the vCard action
 * opens the system downloads screen.
 */
package hf

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.util.Pair
import app.ui.OoiLinks
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.BaseModuleFragment
import navigation.Screens

/** What a tap in a user profile module asks for, and how the profile screen carries it out. */
enum class ContentAction {
    OPEN_TRACKS, OPEN_TOURS, OPEN_BASKETS, OPEN_HOMEBASE_REGION, OPEN_HOMEPAGE, DOWNLOAD_VCARD;

    fun perform(fragment: BaseModuleFragment, user: User, sharedElements: List<Pair<View, String>>) {
        when (this) {
            OPEN_TRACKS, OPEN_TOURS -> openContent(fragment, user, SearchType.TOUR, sharedElements)
            OPEN_BASKETS -> openContent(fragment, user, SearchType.BASKET, sharedElements)
            // Does nothing when the user has no primary region or the region has no id.
            OPEN_HOMEBASE_REGION -> user.primaryRegion?.id?.let { fragment.navigator().open(OoiLinks.create(it, OoiType.REGION), null) }
            OPEN_HOMEPAGE -> user.contact?.homepage?.takeIf { it.isNotBlank() }?.let {
                val url = if (it.contains("://")) it else "https://$it"
                fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            DOWNLOAD_VCARD -> fragment.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
        }
    }

    private fun openContent(fragment: BaseModuleFragment, user: User, type: SearchType, sharedElements: List<Pair<View, String>>) {
        // Content of the given type published by the user ("author" is the owner filter).
        val filter = FilterQueryX.builder()
            .set(SearchQuery.ParameterName.TYPE.rawValue, type.mRawValue)
            .set("author", user.id)
            .build()
        // The shared elements are passed along for the transition into the search screen.
        fragment.navigator().open(Screens.newMapSearch(null, filter), sharedElements)
    }
}
