package app.ui

import com.zendelix.showcase.framework.BaseModuleFragment

/** A module showing content, as a list and/or on the map. */
open class ContentModuleFragment : BaseModuleFragment() {
    /** The ways a content module can present its results. */
    enum class ViewState { LIST, MAP }
}
