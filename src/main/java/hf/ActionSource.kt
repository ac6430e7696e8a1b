package hf

/** Receives the actions of profile modules (open lists, links, downloads). */
interface ActionSource {
    fun onContentAction(action: ContentAction)

    /** Called by the modules; forwards to [onContentAction]. */
    fun onAction(action: ContentAction) = onContentAction(action)
}
