package editing

/** The editable texts of a facility. */
enum class TextType {
    SHORT, LONG, REACHABILITY
}
