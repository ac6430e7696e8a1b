/*
 * Keeps a process-wide spatial index of snippets, each stored under the rectangle formed by
 * padding its point. A location is then matched to the snippets whose padded area contains it. The
 * index is created lazily and dropped by clearIndex. Each add or delete yields a new tree, so the
 * result is stored back into the field. InspectionTracker fills the index from fetched snippets
 * and removes entries once they are saved to a task.
 */
package app.inspection

import app.util.boundingBoxPadding
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.github.davidmoten.rtree2.RTree
import com.github.davidmoten.rtree2.geometry.Geometries
import com.github.davidmoten.rtree2.geometry.Geometry

object SnippetCache {

    /**
     * Null means there is no index: searches return an empty list and removals do nothing until
     * ensureIndex or addSnippets creates one.
     */
    private var index: RTree<OoiSnippet, Geometry>? = null

    fun clearIndex() {
        index = null
    }

    fun addSnippets(snippetList: List<OoiSnippet>) {
        if (index == null) {
            ensureIndex()
        }
        snippetList.forEach { snippet ->
            val snippetGeometry = snippet.point
            // Snippets without a valid point, or whose padded box is invalid, are skipped and can
            // never be found.
            if (snippetGeometry != null && snippetGeometry.isValid) {
                val snippetBox = BoundingBox.builder()
                    .points(
                        listOf(
                            snippetGeometry
                        )
                    )
                    .padding(snippet.boundingBoxPadding())
                    .build()
                if (snippetBox != null && snippetBox.isValid) {
                    // Longitude is x and latitude is y. For example, southwest (10.000, 47.000)
                    // and northeast (10.002, 47.001) give a rectangle that a location at longitude
                    // 10.001, latitude 47.0005 falls inside.
                    index = index?.add(
                        snippet,
                        Geometries.rectangle(
                            snippetBox.southWest.longitude,
                            snippetBox.southWest.latitude,
                            snippetBox.northEast.longitude,
                            snippetBox.northEast.latitude
                        )
                    )
                }
            }
        }
    }

    fun ensureIndex() {
        if (index == null) {
            index = RTree.create()
        }
    }

    fun removeSnippets(snippetList: List<OoiSnippet>) {
        if (index == null) {
            return
        }
        snippetList.forEach { snippet ->
            val snippetBox = BoundingBox.builder()
                .points(
                    listOf(
                        snippet.point
                    )
                )
                .padding(snippet.boundingBoxPadding())
                .build()
            // This rebuilds the same padded rectangle as addSnippets, because an entry is matched
            // by its value and its geometry together.
            index = index?.delete(
                snippet,
                Geometries.rectangle(
                    snippetBox.southWest.longitude,
                    snippetBox.southWest.latitude,
                    snippetBox.northEast.longitude,
                    snippetBox.northEast.latitude
                )
            )
        }
    }

    /**
     * With no index this gives an empty list. Entries whose value is null are dropped.
     */
    fun findSnippetsNear(location: ApiLocation): List<OoiSnippet> {
        // evaluate around the center of the current location
        val entries = index?.search(Geometries.point(location.longitude, location.latitude))
        // A point search returns every entry whose rectangle contains the location, so overlapping
        // padded boxes can yield several snippets at once.
        return entries
            ?.mapNotNull { it.value() } ?: emptyList()
    }
}
