package checks

import androidx.fragment.app.Fragment

object FragmentChecks {
    /** True while [fragment] is attached to a live activity and may run fragment transactions. */
    @JvmStatic
    fun isUsable(fragment: Fragment): Boolean {
        val activity = fragment.activity ?: return false
        return fragment.isAdded && !fragment.isRemoving && !fragment.isDetached && !activity.isFinishing
                && !activity.isDestroyed && !fragment.childFragmentManager.isStateSaved
    }
}
