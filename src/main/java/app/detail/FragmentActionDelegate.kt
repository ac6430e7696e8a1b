package app.detail

import androidx.fragment.app.Fragment

/** What a screen does by default when one of its [ChildFragment]s reports: the child is closed. */
class FragmentActionDelegate(private val host: Fragment) {
    fun onFragmentAction(fragment: ChildFragment) = close(fragment)

    fun onFragmentEvent(fragment: ChildFragment) = close(fragment)

    private fun close(fragment: ChildFragment) {
        if (host.isAdded && fragment.isAdded) fragment.dismissAllowingStateLoss()
    }
}
