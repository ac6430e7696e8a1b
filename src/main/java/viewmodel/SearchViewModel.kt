package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.query.Query
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import query.FilterQueryHolder

/**
 * State of a search screen: the query, the visible area and the regions it is limited to, the
 * region nearest to the visible area, the result snippets, the busy state, and the snippet or
 * suggestion picked to be shown on the map.
 */
class SearchViewModel : ViewModel() {
    private var query: Query? = null
    private var boundingBox: BoundingBox? = null
    private var regions: List<Region> = emptyList()
    private val nearestRegion = MutableLiveData<GeoRegion?>()
    private val selectedRegion = MutableLiveData<Region?>()
    private val snippets = MutableLiveData<List<OoiSnippet>?>()
    private val state = MutableLiveData(ResultState.Status.IDLE)
    private val selected = MutableLiveData<Any?>()

    fun getNearestRegion(): LiveData<GeoRegion?> = nearestRegion

    fun getSelectedRegion(): LiveData<Region?> = selectedRegion

    fun getSnippets(): LiveData<List<OoiSnippet>?> = snippets

    fun getState(): LiveData<ResultState.Status> = state

    /** The snippet or suggestion last picked to be shown on the map. */
    fun getSelected(): LiveData<Any?> = selected

    /** The new query; the selected region follows the region its filter is limited to. */
    fun setQuery(newQuery: Query?) {
        query = newQuery
        val regionId = (newQuery as? FilterQueryHolder)?.filterQuery?.regions?.firstOrNull()
        selectedRegion.value = regions.firstOrNull { it.id == regionId }
    }

    fun setBoundingBox(box: BoundingBox?) {
        boundingBox = box
    }

    /** The region of the project nearest to the visible area, when it is known. */
    fun setNearestRegion(region: GeoRegion?) {
        nearestRegion.value = region
    }

    fun setSnippets(results: List<OoiSnippet>?) {
        snippets.value = results
    }

    fun setRegions(newRegions: List<Region>) {
        regions = newRegions
    }

    fun clearRegions() {
        regions = emptyList()
    }

    /** Forgets the area of the last search (visible area and regions). */
    fun invalidateSearchArea() {
        boundingBox = null
        clearRegions()
        selectedRegion.value = null
    }

    fun showSnippet(snippet: OoiSnippet, animate: Boolean) {
        selected.value = snippet
    }

    fun showOoiSuggestion(suggestion: OoiSuggestion) {
        selected.value = suggestion
    }

    fun showCoordinateSuggestion(suggestion: CoordinateSuggestion) {
        selected.value = suggestion
    }

    fun showLocationSuggestion(suggestion: LocationSuggestion) {
        selected.value = suggestion
    }

    fun hasSelectedSnippet(): Boolean = selected.value != null
}
