package app.detail

import android.view.View
import com.zendelix.showcase.map.MapFragment
import java.util.WeakHashMap

/** Keeps the map's bottom padding equal to the height of a shown [DetailPanel]. */
class DetailPanelBinder(private val mapFragment: MapFragment) {

    fun bindPanel(panel: DetailPanel) {
        val listener = View.OnLayoutChangeListener { v, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (bottom - top != oldBottom - oldTop) mapFragment.updatePadding(-1, -1, -1, v.height, 0)
        }
        LISTENERS.put(panel, listener)?.let { panel.removeOnLayoutChangeListener(it) }
        panel.addOnLayoutChangeListener(listener)
        mapFragment.updatePadding(-1, -1, -1, panel.height, 0)
    }

    fun unbindPanel(panel: DetailPanel) {
        LISTENERS.remove(panel)?.let { panel.removeOnLayoutChangeListener(it) }
        mapFragment.updatePadding(-1, -1, -1, 0, 0)
    }

    private companion object {
        /** The listener of each bound panel, so a later binder can remove it. */
        val LISTENERS = WeakHashMap<DetailPanel, View.OnLayoutChangeListener>()
    }
}
