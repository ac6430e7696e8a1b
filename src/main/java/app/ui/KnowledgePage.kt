package app.ui

/** The app's help pages; shown as a web page module (the partner/help page of the app). */
object KnowledgePage {
    @JvmStatic
    fun create(): WebPageFragment = WebPageFragment.newInstance()
}
