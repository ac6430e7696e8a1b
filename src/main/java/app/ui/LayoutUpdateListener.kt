/*
 * Global-layout listener that removes itself on its first callback and then asks the map
 * fragment's updater, if one is set, to update.
 */
package app.ui

import app.binding.ViewBinder
import android.view.ViewTreeObserver

internal class LayoutUpdateListener(
    private val binder: ViewBinder,
    private val mapModuleFragment: MapModuleFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        binder.root().viewTreeObserver.removeOnGlobalLayoutListener(this)
        mapModuleFragment.updater?.update()
    }
}
