package detail

import app.ui.MapModuleFragment
import com.zendelix.sdk.api.sync.RepositoryManager

/** Carries out the actions of a detail screen shown in a map module. */
class DetailActionHandler(private val fragment: MapModuleFragment) {

    /** Closes the detail so the map with the object is visible again. */
    fun onDetailCompanionClicked(detail: DetailFragment) {
        detail.navigator().pop()
        fragment.exitFullscreen()
    }

    /** Closes the detail of the blocked user's content and syncs, so their content disappears. */
    fun onDetailUserBlocked(detail: DetailFragment) {
        detail.navigator().pop()
        RepositoryManager.instance(fragment.requireContext()).requestCommunitySync()
    }
}
