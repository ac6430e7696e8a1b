/*
 * Animator listener that sets the map fragment's overlay view to GONE when a hide animation ends;
 * for show animations, and on start, cancel or repeat, it does nothing.
 */
package app.ui

import android.animation.Animator
import android.view.View

internal class VisibilityAnimatorListener(private val visible: Boolean, private val mapModuleFragment: MapModuleFragment) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) { }

    override fun onAnimationEnd(animation: Animator) {
        if (!visible) {
            mapModuleFragment.findOverlayView()?.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator) { }

    override fun onAnimationRepeat(animation: Animator) { }
}
