/*
 * Exposes the track category tree and the list of track stats categories as state flows. Each is
 * filled by its own loader that is given the application and viewModelScope. It also holds the
 * selection as an index and a tree. The code here sets neither, and the two fields are kept
 * separately.
 */
package app.ixvavio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import app.categories.CategoryLoader
import se.CategoryTreeLoader
import se.ResourceLoader

class TrackStatsViewModel(application: Application) : AndroidViewModel(application) {

    val categoryTreeData: StateFlow<CategoryTree?> = CategoryTreeLoader(
        application,
        viewModelScope,
        CategoryLoader.Type.TRACK_TREE
    )
    /**
     * Starts at -1, before any index has been stored.
     */
    var selectedIndex = -1
    var selectedCategoryTree: CategoryTree? = null

    /**
     * Starts as null and holds the list once the loader publishes it.
     */
    val trackStatsCategories: StateFlow<List<TrackStatsCategory>?> = TrackStatsCategoryLoader(application, viewModelScope)

    //
    // Data Loader
    //

    private class TrackStatsCategoryLoader(app: Application, scope: CoroutineScope) : ResourceLoader<List<TrackStatsCategory>>(app, scope) {

        // Asks the platform data API for the track stats categories and publishes the result from
        // the async callback into this loader's state flow.
        override fun loadData() {
            api()
                .platformData()
                .loadTrackStatsCategories()
                .async {
                    publish(it)
                }
        }
    }
}
