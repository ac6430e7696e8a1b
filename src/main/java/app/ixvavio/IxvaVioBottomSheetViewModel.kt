/*
 * Keeps a bottom sheet's UI state in a view model, so it outlives configuration changes: expanded
 * and visible flags, the current selection, map visibility, the track root and selected
 * categories, a 300 dp peek height converted to pixels for this screen, and the number of stats
 * shown when collapsed. getTrackStats builds a flow that rebuilds the list of track stat types
 * whenever the category tree changes or the stats repository reports a change.
 */
package app.ixvavio

import android.app.Application
import android.content.Context
import android.util.TypedValue
import androidx.lifecycle.AndroidViewModel
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import app.tracking.IxvaVio
import com.zendelix.showcase.ixvavio.TrackStatsHelper
import com.zendelix.showcase.ixvavio.TrackStatsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import selection.SelectionModel

class IxvaVioBottomSheetViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Is the bottom sheet expanded?
     */
    var expanded: Boolean = false

    /**
     * Current selection.
     */
    var currentSelection: SelectionModel.Item? = null

    /**
     * MapBox visible?
     */
    var mapVisible: Boolean = false

    /**
     * Current track root category.
     */
    var trackRootCategory: CategoryTree? = null

    /**
     * Selected track category.
     */
    var selectedCategory: CategoryTree? = null

    var bottomSheetVisible: Boolean = true

    /**
     * Full height when collapsed
     */
    var peekHeight: Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        300f,
        application.resources.displayMetrics
    ).toInt()

    /**
     * Number of stats visible when collapsed
     */
    var collapsedItemCount: Int = 4

    /**
     * Each call builds a new flow, with its own repository for listening to changes, so collectors
     * do not share upstream work.
     */
    fun getTrackStats(context: Context): Flow<List<TrackStatsType>> {
        // combine emits only after both flows have produced a value, so onStart gives the
        // repository side an initial value and the first tree is resolved without waiting for a
        // repository change.
        return combine(
            IxvaVio.categoryTreeFlow(),
            TrackStatsRepository(context).changes().onStart { emit("track_stats_") }
        ) { categoryTree, s ->
            val trackStatsTypes = categoryTree.trackStatsTypes
            // A repository is created on every emission and reads the stored types for the current
            // tree's id.
            val repository = TrackStatsRepository(context)
            // The tree's own stat types are resolved against the stored ones each time, so the
            // result follows both a new tree and a newly saved choice.
            TrackStatsHelper.resolveTrackStatsTypes(trackStatsTypes, repository.loadTrackStatsTypes(categoryTree.id))
        }
    }
}
