package app.snippet

/** What the user chose to do with a snippet in a list (tap or one of the row menu entries). */
enum class SnippetAction { OPEN, DELETE, BOOKMARK, DOWNLOAD, REMOVE_FROM_ACCOUNT, RENAME }
