/*
 * Orders (value, PoiMarker) pairs by the marker's rank only, ignoring the first component.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

/**
 * Compare values of [Pair]s
 */
internal class PairValueComparator<T> : Comparator<Pair<T, ElevationProfileView.PoiMarker>> {
    override fun compare(o1: Pair<T, ElevationProfileView.PoiMarker>, o2: Pair<T, ElevationProfileView.PoiMarker>): Int =
            compareValues(o1.second.rank, o2.second.rank)
}
