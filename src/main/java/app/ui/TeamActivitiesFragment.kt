/*
 * Shows the team activities the user created, joined or was invited to, plus a recommended list,
 * each as a child list fragment filled from the view model's live data. onCreate gets the view
 * model. onCreateView binds the toolbar, pull-to-refresh and loading state view, and starts in
 * BUSY. onActivityCreated subscribes observers that send each update to showTeamActivities or
 * showRecommended. Those methods build new child fragments under fixed tags and then settle the
 * indicators, while a true failure flag switches to the error state; refresh and reload both go
 * back through the view model.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.ViewBinder
import app.display.DisplayUtils
import app.navigation.FragmentUtils
import app.snippet.ContentListFragment
import app.snippet.SnippetListFragment
import app.teamactivity.TeamActivityFilter
import app.viewmodel.TeamActivityViewModel
import com.zendelix.alpeadriatrail.R
import com.zendelix.navigation.R as NavR
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import kotlin.jvm.internal.FunctionAdapter

class TeamActivitiesFragment : BaseModuleFragment(), SnippetListFragment.OoiListListener {

    /**
     * Set in onCreate; being lateinit, any read before that throws, so the observers are only
     * attached later in onActivityCreated.
     */
    private lateinit var viewModel: TeamActivityViewModel

    /**
     * These views are nullable and every use goes through a safe call, so a view missing from the
     * layout is skipped rather than failing.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping the provider to this fragment keeps one view model per fragment, which survives
        // configuration changes, so loaded lists are not refetched on rotation.
        viewModel = ViewModelProvider(this).get(TeamActivityViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(R.layout.fragment_team_activities_list_module, inflater, container)

        toolbar = binder.findView<Toolbar>(R.id.toolbar).also {
            setupToolbar(it)
            // The title comes from the navigation module's strings, not this app's own resources.
            it?.title = getString(NavR.string.teamactivity)
        }

        swipeRefreshLayout = binder.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            // The pull distance is given as 180 dp and converted to pixels for the display; at a
            // density of 2.0 that is 360 px.
            this?.setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180f))
            this?.setOnRefreshListener { onRefresh() }

        }

        loadingStateView = binder.findView<LoadingStateView>(R.id.loading_state).apply {
            this?.setOnReloadClickListener { onReloadClick(it) }
        }

        // BUSY holds until a team activity list arrives, which sets IDLE, or a failure sets
        // ERRONEOUS; the recommended list alone never leaves BUSY.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        applyInsets(binder.contentView)

        return binder.contentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Binding to viewLifecycleOwner stops delivery when the view is destroyed, so a recreated
        // view gets fresh observers rather than stale ones writing to old views.
        viewModel.recommended().observe(viewLifecycleOwner, TeamActivityObserver(::onRecommendedUpdated))

        viewModel.teamActivities().observe(viewLifecycleOwner, TeamActivityObserver(::onTeamActivitiesUpdated))

        viewModel.failed().observe(viewLifecycleOwner, TeamActivityObserver(::onLoadFailed))
    }

    private fun onRecommendedUpdated(recommended: List<OoiSnippet>?) {
        showRecommended(recommended)
    }

    private fun onTeamActivitiesUpdated(teamActivities: List<TeamActivity>?) {
        showTeamActivities(teamActivities)
    }

    /**
     * Only true acts; false is ignored so it cannot override a BUSY or IDLE state set elsewhere.
     */
    private fun onLoadFailed(failed: Boolean) {
        if (!failed) return
        loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
        swipeRefreshLayout?.setRefreshing(false)
    }

    /**
     * The refresh spinner stays visible until a new list or a failure arrives and clears it.
     */
    private fun onRefresh() {
        viewModel.refresh()
    }

    /**
     * From the error view this goes back to BUSY until the observers report a result.
     */
    private fun onReloadClick(view: View?) {
        viewModel.reload()
        loadingStateView?.setState(LoadingStateView.State.BUSY)
    }

    /**
     * Tapped snippets are opened through FragmentUtils with the list fragment they came from.
     */
    override fun openSnippet(fragment: SnippetListFragment, snippet: OoiSnippet) {
        FragmentUtils.open(fragment, snippet)
    }

    private fun showTeamActivities(teamActivities: List<TeamActivity>?) {
        // A null list changes nothing, leaving the loading and refresh state as it was.
        teamActivities ?: return

        val created = mutableListOf<TeamActivity>()
        val joined = mutableListOf<TeamActivity>()
        val invitations = mutableListOf<TeamActivity>()

        // Order decides the bucket: created wins, then invitation only if not joined, then joined,
        // and items matching none are dropped. An activity both created and joined lands only in
        // created, while one both invited and joined lands in joined.
        for (ta in teamActivities) {
            if (TeamActivityFilter.isCreated(ta.asSnippet(), requireContext())) {
                created.add(ta)
            } else if (TeamActivityFilter.isInvitation(ta.asSnippet(), requireContext()) && !TeamActivityFilter.isJoined(ta.asSnippet(), requireContext())) {
                invitations.add(ta)
            } else if (TeamActivityFilter.isJoined(ta.asSnippet(), requireContext())) {
                joined.add(ta)
            }
        }

        // show created teams
        val createdFragment = ContentListFragment.builder()
                .title(getString(NavR.string.teamActivityCreatedSection))
                .expandable(true)
                .listConfig(SnippetListFragment.newConfig()
                        .columns(2)
                        .background(NavR.color.oa_white)
                        .style(1)
                        .defaults()
                        .flags(hidePin = true, splitColumns = false)
                        .showDivider(false)
                        .showFooter(false)
                        .withIds(created.map { ta -> ta.id }))
                .build()

        // All three sections share one transaction, so they appear together with one commit.
        val transaction = childFragmentManager.beginTransaction()

        // The tag lookup adds the fragment the first time and replaces it afterwards, so each
        // update swaps the list in its container instead of stacking a new one.
        if (null == childFragmentManager.findFragmentByTag("created_fragment")) {
            transaction.add(R.id.created_list_container, createdFragment, "created_fragment")
        } else {
            transaction.replace(R.id.created_list_container, createdFragment, "created_fragment")
        }

        // show joined teams
        val joinedFragment = ContentListFragment.builder()
                .title(getString(NavR.string.teamActivityJoined))
                .expandable(true)
                .listConfig(SnippetListFragment.newConfig()
                        .columns(2)
                        .background(NavR.color.oa_white)
                        .style(1)
                        .defaults()
                        .flags(hidePin = true, splitColumns = false)
                        .showDivider(false)
                        .showFooter(false)
                        .withIds(joined.map { ta -> ta.id }))
                .build()

        if (null == childFragmentManager.findFragmentByTag("joined_fragment")) {
            transaction.add(R.id.joined_list_container, joinedFragment, "joined_fragment")
        } else {
            transaction.replace(R.id.joined_list_container, joinedFragment, "joined_fragment")
        }

        // show invitations
        val invitationsFragment = ContentListFragment.builder()
                .title(getString(NavR.string.teamActivityInvited))
                .expandable(true)
                .listConfig(SnippetListFragment.newConfig()
                        .columns(2)
                        .background(NavR.color.oa_white)
                        .style(1)
                        .defaults()
                        .flags(hidePin = true, splitColumns = false)
                        .showDivider(false)
                        .showFooter(false)
                        .withIds(invitations.map { ta -> ta.id }))
                .build()

        if (null == childFragmentManager.findFragmentByTag("invited_fragment")) {
            transaction.add(R.id.invited_list_container, invitationsFragment, "invited_fragment")
        } else {
            transaction.replace(R.id.invited_list_container, invitationsFragment, "invited_fragment")
        }

        // Reached even for an empty list, which still yields three empty sections before going
        // IDLE.
        transaction.commit()
        loadingStateView?.setState(LoadingStateView.State.IDLE)
        swipeRefreshLayout?.setRefreshing(false)
    }

    /**
     * Unlike showTeamActivities this commits its own transaction and leaves the loading state
     * alone, only stopping the refresh spinner.
     */
    private fun showRecommended(teamActivities: List<OoiSnippet>?) {
        teamActivities ?: return

        val recommendedFragment = ContentListFragment.builder()
                .title(getString(NavR.string.teamActivity_recommended_title))
                .expandable(false)
                .listConfig(SnippetListFragment.newConfig()
                        .columns(2)
                        .background(NavR.color.oa_white)
                        .style(1)
                        .defaults()
                        .flags(hidePin = true, splitColumns = false)
                        .showDivider(false)
                        .showFooter(false)
                        .withIds(teamActivities.map { ta -> ta.id }))
                .build()

        if (null == childFragmentManager.findFragmentByTag("recommended_fragment")) {
            childFragmentManager.beginTransaction().add(R.id.recommended_list_container, recommendedFragment, "recommended_fragment").commit()
        } else {
            childFragmentManager.beginTransaction().replace(R.id.recommended_list_container, recommendedFragment, "recommended_fragment").commit()
        }

        swipeRefreshLayout?.setRefreshing(false)
    }

    /**
     * Forwards each value to the wrapped function. Equality and hash code are taken from the
     * function delegate, so two wrappers around equal function references compare equal wherever
     * observers are matched by equality.
     */
    internal class TeamActivityObserver<T>
    internal constructor(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

        override fun getFunctionDelegate(): Function<*> = function

        override fun equals(other: Any?): Boolean {
            return if (other is Observer<*> && other is FunctionAdapter) {
                functionDelegate == other.functionDelegate
            } else false
        }

        override fun hashCode(): Int {
            return functionDelegate.hashCode()
        }

        override fun onChanged(value: T) {
            function(value)
        }
    }

    companion object {
        /**
         * Factory for the fragment; the arguments bundle it attaches is empty.
         */
        fun create(): TeamActivitiesFragment {
            val args = Bundle()

            val fragment = TeamActivitiesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
