package hf

import profile.ProfileModule

/** A profile module that reports its actions to the fragment it is shown in. */
interface ParentAware : ProfileModule {
    fun setListener(listener: ActionSource?)

    /** Connects the module to [parent]; a parent that is no [ActionSource] disconnects it. */
    fun attachParent(parent: Any) = setListener(parent as? ActionSource)
}
