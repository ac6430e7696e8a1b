package routeplanner

import androidx.fragment.app.FragmentManager
import com.zendelix.showcase.framework.BaseFragment

/**
 * Keeps the module's frame (bottom navigation, map padding) in step with its map snippet: after
 * every back stack change of the module's children the UI is recomputed while the snippet exists.
 */
class MapSnippetBackStackListener(private val fragment: BaseFragment) {

    fun create(snippetTag: String): FragmentManager.OnBackStackChangedListener =
        FragmentManager.OnBackStackChangedListener {
            if (fragment.isAdded && fragment.childFragmentManager.findFragmentByTag(snippetTag) != null) {
                fragment.getUpdater()?.update()
            }
        }
}
