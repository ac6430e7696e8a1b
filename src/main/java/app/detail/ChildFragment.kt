package app.detail

import app.dialog.BaseDialogFragment

/**
 * A dialog shown by a screen for one of its items (a challenge, a hint, ...). It reports the use of
 * its action and other events to the parent, which implements [Listener].
 */
open class ChildFragment : BaseDialogFragment() {
    interface Listener {
        /** The user chose the child's main action. */
        fun onFragmentAction(fragment: ChildFragment)

        /** Something else happened in the child, e.g. it was closed. */
        fun onFragmentEvent(fragment: ChildFragment)
    }

    protected fun reportAction() = (parentFragment as? Listener)?.onFragmentAction(this)

    protected fun reportEvent() = (parentFragment as? Listener)?.onFragmentEvent(this)
}
