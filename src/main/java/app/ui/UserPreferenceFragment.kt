/*
 * Shows the preferences list as a child fragment inside a frame built in code, so no layout is
 * needed. The child goes in only when that frame's id holds no fragment yet.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zendelix.showcase.framework.BaseModuleFragment
import settings.UserPreferencesListFragment

/** The user's notification and account preferences, as a module of its own or inside another screen. */
class UserPreferenceFragment : BaseModuleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context).apply { id = CONTAINER_ID }
        // A recreated fragment manager restores the list into this id itself; adding it again
        // would stack a second copy.
        if (childFragmentManager.findFragmentById(CONTAINER_ID) == null) {
            childFragmentManager.beginTransaction().add(CONTAINER_ID, UserPreferencesListFragment()).commit()
        }
        return frame
    }

    companion object {
        private val CONTAINER_ID = View.generateViewId()

        @JvmStatic
        fun newInstance(): UserPreferenceFragment = UserPreferenceFragment()
    }
}
