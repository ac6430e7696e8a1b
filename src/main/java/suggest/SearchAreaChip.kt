package suggest

import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.map.MapBoxFragment

/** Where a search looks: in one region, everywhere, or (Reset) in the visible map area. */
sealed class SearchAreaChip {

    /** The filter limited to this area; the search text and types are kept. */
    abstract fun apply(mapController: MapBoxFragment.MapController, filterQuery: FilterQueryX): FilterQueryX

    /** False when the filter only looks for content without a place, which no area can limit. */
    open fun isCompatible(filterQuery: FilterQuery): Boolean {
        val types = filterQuery.types ?: return true
        return types.isEmpty() || types.any { it !in PLACELESS }
    }

    data class Region(val id: String, val title: String?) : SearchAreaChip() {
        override fun apply(mapController: MapBoxFragment.MapController, filterQuery: FilterQueryX): FilterQueryX =
            filterQuery.newBuilder().boundingBox(null).region(id).build()
    }

    object Everywhere : SearchAreaChip() {
        override fun apply(mapController: MapBoxFragment.MapController, filterQuery: FilterQueryX): FilterQueryX =
            filterQuery.newBuilder().boundingBox(null).region(null).build()

        override fun isCompatible(filterQuery: FilterQuery) = true
    }

    object Reset : SearchAreaChip() {
        override fun apply(mapController: MapBoxFragment.MapController, filterQuery: FilterQueryX): FilterQueryX =
            filterQuery.newBuilder().region(null).boundingBox(mapController.getVisibleBounds()).build()
    }

    private companion object {
        val PLACELESS = setOf(SearchType.USER, SearchType.ORGANIZATION, SearchType.SOCIAL_GROUP, SearchType.BASKET)
    }
}
