package selection

/** Selections in a list-like UI, kept as view-model state. */
object SelectionModel {
    /** The selected entry: its id and its position in the list when it was selected. */
    data class Item(val id: String, val position: Int)
}
