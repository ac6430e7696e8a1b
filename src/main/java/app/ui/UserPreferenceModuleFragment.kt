/*
 * Hosts the user preference list inside a module frame: it inflates its layout, sets up the
 * toolbar and insets, and makes sure a UserPreferencesListFragment sits in the fragment container.
 * create() stores the module title as a string resource id in the arguments.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.ViewBinder
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.alpeadriatrail.R
import settings.UserPreferencesListFragment

class UserPreferenceModuleFragment : BaseModuleFragment() {

    private lateinit var preferenceFragment: UserPreferencesListFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        setupToolbar(binder.findView<Toolbar>(R.id.toolbar))

        // An existing child in the container, such as one the fragment manager restored after
        // recreation, is reused, and a new one is only added when none exists, so no second list
        // stacks up. The cast throws if the container holds some other fragment type.
        preferenceFragment = (childFragmentManager.findFragmentById(R.id.fragment_container)
                ?: UserPreferencesListFragment().also {
                    childFragmentManager.beginTransaction()
                            .add(R.id.fragment_container, it)
                            .commit()
                }) as UserPreferencesListFragment

        val view = binder.contentView
        applyInsets(view)

        return view
    }


    companion object {
        @JvmStatic
        fun create(): UserPreferenceModuleFragment {
            val args = Bundle()
            // The title is a string resource id from the navigation module, stored under
            // "module_title_id".
            args.putInt("module_title_id", com.zendelix.navigation.R.string.buddybeacon_heading)

            val fragment = UserPreferenceModuleFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
