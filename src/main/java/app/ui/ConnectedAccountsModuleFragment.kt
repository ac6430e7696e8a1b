/*
 * Hosts a user-preference screen inside a module frame and hides it while the user profile
 * repository is syncing. onCreateView inflates the layout, sets up the toolbar and attaches one
 * UserPreferenceFragment child to the container. onActivityCreated, which the fragment lifecycle
 * calls after onCreateView, subscribes to the sync status. Each status change then hides or shows
 * that child and switches the loading view between busy and idle.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.binding.ViewBinder
import app.navigation.FragmentUtils
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class ConnectedAccountsModuleFragment : BaseModuleFragment() {

    /**
     * Holds the child found in the container or newly added there; it is set in onCreateView.
     */
    private var contentFragment: UserPreferenceFragment? = null
    private var loadingStateView: LoadingStateView? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        RepositoryManager.instance(requireContext()).syncManager.syncStatusLiveData.observe(
            observerLifecycleOwner(),
            Observer { onSyncStatusChanged(it) }
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        setupToolbar(binder.findView(R.id.toolbar) as Toolbar)

        loadingStateView = binder.findView(R.id.loading_state) as LoadingStateView
        // After recreation the child manager restores the earlier child, so looking it up first
        // keeps a second copy from being added.
        contentFragment = childFragmentManager.findFragmentById(R.id.fragment_container)
                as UserPreferenceFragment?

        if (FragmentUtils.isActive(this) && contentFragment == null) {
            val fragment = UserPreferenceFragment.newInstance()
            childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()
            contentFragment = fragment
        }

        val view = binder.root
        setContentView(view)

        return view
    }

    /**
     * A null status falls to the else branch and shows the content. Example: running, with
     * USER_PROFILE queried but not yet in doneRepositories, hides the child and shows BUSY; once
     * doneRepositories contains it, the child is shown and the state becomes IDLE. The loading
     * state changes only when a child exists in the container.
     */
    private fun onSyncStatusChanged(syncStatus: SyncStatus?) {
        if (syncStatus?.isRunning == true
                && syncStatus.queriedRepositories.contains(Repository.Type.USER_PROFILE)
                && !syncStatus.doneRepositories.contains(Repository.Type.USER_PROFILE)) {
            // The user profile is still syncing: take the content away and show the busy state
            val fragment = childFragmentManager.findFragmentById(R.id.fragment_container)
            fragment?.let {
                childFragmentManager.beginTransaction().hide(it).commit()
                loadingStateView?.state = LoadingStateView.State.BUSY
            }
        } else {
            val fragment = childFragmentManager.findFragmentById(R.id.fragment_container)
            fragment?.let {
                childFragmentManager.beginTransaction().show(it).commit()
                loadingStateView?.state = LoadingStateView.State.IDLE
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): ConnectedAccountsModuleFragment {
            val args = Bundle()
            // Passes the title resource id under "module_title_id", the same key that
            // MyListsModuleFragment.Builder writes.
            args.putInt("module_title_id", com.zendelix.navigation.R.string.community_connectedAccounts)
            return ConnectedAccountsModuleFragment().apply { arguments = args }
        }
    }
}
