package livedata

/** The category trees the pickers load, one per editable content type. */
object CategoryTreeRepository {
    enum class TreeType {
        FACILITY_TREE
    }
}
