package detail

import com.zendelix.showcase.framework.BaseModuleFragment

/** Base of the detail screens shown over the map; reports their map-related actions to the parent. */
open class DetailFragment : BaseModuleFragment() {

    interface DetailListener {
        /** The user wants to see the object's companion content (its location) on the map. */
        fun onDetailCompanionClicked(fragment: DetailFragment)

        /** The author of the shown content was blocked; the detail must not stay visible. */
        fun onDetailUserBlocked(fragment: DetailFragment)
    }

    private val detailListener get() = parentFragment as? DetailListener ?: activity as? DetailListener

    fun notifyCompanionClicked() = detailListener?.onDetailCompanionClicked(this)

    fun notifyUserBlocked() = detailListener?.onDetailUserBlocked(this)
}
