/*
 * Builds a people-search screen in which a search toolbar sends each changed query to
 * SocialSearchViewModel. The view model's results and loading LiveData are observed from
 * onActivityCreated and drive a results list and the toolbar's progress indicator. onCreateView
 * creates two child ContentListFragments, or finds them again by tag after recreation: the results
 * list, which starts hidden, and an embedded, paginated list of social user recommendations. Voice
 * search starts a speech recognizer with request code 22, and the first non-blank spoken string is
 * posted back into the toolbar as the query. Refresh requests close the module.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.annotation.MarkerAnnotation
import app.binding.ViewBinder
import app.emptystate.EmptyStateBuilder
import app.navigation.NavigationUtils
import app.query.UserRecommendationsQueryHolder
import app.snippet.ContentListFragment
import app.snippet.SnippetListFragment
import app.navigation.FragmentUtils
import app.viewmodel.SocialSearchViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.alpeadriatrail.R as AppR

class PeopleSearchFragment : BaseModuleFragment(), ContentListFragment.ContentListListener,
    SnippetListFragment.OoiListListener, SearchToolbar.Listener {

    // Query + result
    private val viewModel: SocialSearchViewModel by viewModels()
    private var searchToolbar: SearchToolbar? = null
    private var resultsFragment: ContentListFragment? = null

    // Recommendations
    private var recommendationsFragment: BaseFragment? = null

    /**
     * The results fragment is added hidden in onCreateView, so the first delivered result reveals
     * it and later results only replace the items. When the fragment was never created, because
     * committing was not allowed, results are dropped here.
     */
    private fun applySearchResults(data: List<*>?) {
        resultsFragment?.let { fragment ->
            if (fragment.isHidden) {
                childFragmentManager.beginTransaction()
                    .show(fragment)
                    .commit()
            }

            fragment.setItems(data)
        }
    }

    private fun applyProgressState(showProgress: Boolean) {
        searchToolbar?.setProgressVisible(showProgress)
    }

    private fun submitSpokenQuery(query: String) {
        searchToolbar?.setQuery(query, true)
    }

    /*
     * Search toolbar
     */

    override fun onSearchQueryChanged(query: String?) {
        // A null query is ignored, while every non-null change, including an empty string, is
        // passed to the view model.
        query?.let(viewModel::search)
    }

    override fun onQuerySubmitted(query: String?) {

    }

    override fun onSearchCancelled() {

    }

    override fun onSearchRefreshRequested() {
        close()
    }

    /**
     * Unlike onSearchRefreshRequested, this closes the module only while the fragment is resumed.
     */
    override fun onRefreshIfResumed() {
        if (isResumed) {
            close()
        }
    }

    /*
     * Results
     */

    override fun onResultsFragmentReady(resultsFragment: ContentListFragment) {
        // The title is chosen by comparing object identity with recommendationsFragment, so only
        // the recommendations list gets the recommendations heading and every other list is titled
        // as results.
        NavigationUtils.attachContentList(
            this,
            resultsFragment,
            arrayOf(ContentModuleFragment.ViewState.LIST),
            1,
            getString(if (resultsFragment == recommendationsFragment) R.string.userRecommendations else R.string.results)
        )
    }

    override fun onResultsFragmentRemoved(resultsFragment: ContentListFragment) {

    }

    override fun onSnippetSelected(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationUtils.openSnippet(fragment, snippet)
    }

    /*
     * Voice search
     */

    override fun onVoiceSearchRequested() {
        startVoiceSearch()
    }

    private fun startVoiceSearch() {
        // Request code 22 must match the check in onActivityResult, and EXTRA_MAX_RESULTS of 1
        // asks the recognizer for a single candidate.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(R.string.talk_now))
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        startActivityForResult(intent, 22)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(
            AppR.layout.fragment_social_following_search_module,
            inflater,
            container
        )

        searchToolbar = viewBinder.find<SearchToolbar>(AppR.id.search_view)?.apply {
            this.setListener(this@PeopleSearchFragment)
            this.setArrowOnly(true)
            this.expand()
        }

        // Looking the fragment up by tag first reuses the instance the FragmentManager restored
        // after recreation, so a second copy is not added on rotation.
        resultsFragment = childFragmentManager.findFragmentByTag(SEARCH_RESULT_FRAGMENT_TAG_KEY) as? ContentListFragment
        if (resultsFragment == null && FragmentUtils.isSafeToCommit(this)) {
            val snippetListConfig = SnippetListFragment.builder()
                .columns(1)
                .showDivider(false)
                .itemStyle(1)
                .compact()
                .swipeRefresh(true, false)
                .showMoreButton(false)
                .emptyState(EmptyStateBuilder.create()
                    .message(getString(R.string.no_results))
                    .image(AppR.drawable.search_empty)
                    .build()
                ).showHeader(false)

            resultsFragment = ContentListFragment.builder()
                .showToolbar(false)
                .snippetList(snippetListConfig)
                .build()

            // Adding and hiding happen in one transaction, so the empty list is never shown before
            // the first result arrives.
            childFragmentManager
                .beginTransaction()
                .add(
                    AppR.id.fragment_container,
                    resultsFragment as ContentListFragment,
                    SEARCH_RESULT_FRAGMENT_TAG_KEY
                )
                .hide(resultsFragment as ContentListFragment)
                .commit()
        }

        // The same tag lookup keeps the recommendations list from being added twice after
        // recreation.
        recommendationsFragment =
            childFragmentManager.findFragmentByTag(RES_RECOMMENDATION_FRAGMENT_TAG_KEY) as? ContentListFragment
        if (recommendationsFragment == null && FragmentUtils.isSafeToCommit(this)) {

            val recommendationsBuilder = ContentListFragment.builder()
                .showToolbar(false)
                .showHeader(true)
                .headerTitle(getString(R.string.feedfollow_suggested_following_heading))
                .embedded(true)

            val snippetListConfig = SnippetListFragment.builder()
                .backgroundColor(AppR.color.oa_gray_background)
                .columns(1)
                .pageSize(10)
                .showDivider(false)
                .itemStyle(1)
                .compact()
                .swipeRefresh(true, false)
                .showMoreButton(false)
                .showHeader(false)

            // The recommendations query requests the SOCIAL type and loads by itself, page by
            // page, with pages of 10 as set in snippetListConfig.
            val query =
                UserRecommendationsQueryHolder(UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL)
                    .build())
            query.setAutoLoad(true)
            query.setPaginated(true)

            recommendationsFragment = recommendationsBuilder
                .snippetList(snippetListConfig.dataSource(query))
                .build()

            childFragmentManager
                .beginTransaction()
                .add(
                    AppR.id.fragment_container_recommendations,
                    recommendationsFragment as ContentListFragment,
                    RES_RECOMMENDATION_FRAGMENT_TAG_KEY
                )
                .commit()
        }

        setContentContainer(viewBinder.find(AppR.id.fragment_container))
        return viewBinder.rootView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both observers are bound to observerOwner(), and method references route the values into
        // the two apply methods.
        viewModel.results().observe(observerOwner(), ::applySearchResults)
        viewModel.loading().observe(observerOwner(), ::applyProgressState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for request code 22 that carries data is used, and only its
        // first string. A blank string is ignored. Posting to the main handler defers the toolbar
        // update until after this callback returns.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK && data != null) {
            data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.let { searchStrings ->
                searchStrings.firstOrNull()?.let { searchString ->
                    if (!searchString.isBlank()) {
                        mainHandler().post {
                            submitSpokenQuery(searchString)
                        }
                    }
                }
            }
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean = false

    override fun onToolbarCollapsedChanged(collapsed: Boolean) {
    }

    companion object {

        private val SEARCH_RESULT_FRAGMENT_TAG_KEY = "search_results_fragment"
        private val RES_RECOMMENDATION_FRAGMENT_TAG_KEY = "recommendations_fragment"

        @MarkerAnnotation
        fun newInstance(): PeopleSearchFragment {
            val arguments = Bundle()
            // The module title is passed as a string resource id under "module_title_id".
            arguments.putInt("module_title_id", R.string.buddybeacon_people_picker_empty_search)
            return PeopleSearchFragment().apply { this.arguments = arguments }
        }
    }
}
