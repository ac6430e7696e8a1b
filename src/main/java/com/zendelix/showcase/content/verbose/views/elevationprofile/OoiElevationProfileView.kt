package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.util.AttributeSet

/**
 * The elevation profile of a content object shown below the map. Expanded it is tall and the map
 * follows it (map sync); collapsed it is a strip and the map is left alone.
 */
class OoiElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ElevationProfileView(context, attrs) {

    interface Listener : ElevationProfileListener {
        fun disableMapSync()
        fun enableMapSync()
    }

    private var expanded = false

    init {
        setOnLongClickListener {
            setExpanded(!expanded)
            true
        }
    }

    fun isExpanded(): Boolean = expanded

    private fun setExpanded(expanded: Boolean) {
        if (this.expanded == expanded) return
        this.expanded = expanded
        (listener as? Listener)?.let { if (expanded) it.enableMapSync() else it.disableMapSync() }
        requestLayout()
    }
}
