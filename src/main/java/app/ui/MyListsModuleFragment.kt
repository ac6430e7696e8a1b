/*
 * Builds a lists module that stacks up to two snippet lists in one container, with an optional
 * divider between them. The Builder turns its sources and flags into an argument bundle, and
 * onCreateView reads that bundle back and adds the first list tagged "first_fragment". Once that
 * list reports non-empty pager data through onPagerDataReady, the second list tagged
 * "second_fragment" is added below it. Both methods look up these tags so that children restored
 * by the fragment manager are not added twice. The toolbar's create-list item follows a boolean
 * stream and opens the list editor when tapped.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.ViewBinder
import app.content.ContentFragmentFactory
import app.dialog.DialogUtils
import app.feature.FeatureChecker
import app.pager.PagerData
import app.query.ListQuery
import app.query.Query
import app.query.RepositoryQueryHolder
import app.snippet.SnippetListFragment
import app.navigation.FragmentUtils
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.ModuleArgs

class MyListsModuleFragment : BaseModuleFragment(), SnippetListFragment.OoiListListener,
    SnippetListFragment.PagerDataListener {

    /**
     * Source of the second list; when it is null, onPagerDataReady returns before adding anything.
     */
    private var dataSource: Query? = null
    /**
     * Source of the first list, which is added directly in onCreateView.
     */
    private var firstSource: Query? = null
    private var showDivider: Boolean = false
    private var autoHideIfEmpty: Boolean = false

    override fun onPagerDataReady(
        sender: SnippetListFragment,
        pagerData: PagerData<OoiSnippet>
    ) {
        if (FragmentUtils.isActive(this)) {
            // Only data from the first list triggers the second one, and only when it has items,
            // so an empty first list never gets a list below it.
            if (sender.tag == "first_fragment" && pagerData.items.isNotEmpty()) {
                if (childFragmentManager.findFragmentByTag("second_fragment") == null) {
                    val transaction = childFragmentManager.beginTransaction()
                    // The divider goes into the same transaction as the second list, so if the
                    // source check below returns early, nothing from this transaction is
                    // committed.
                    if (showDivider) {
                        val moduleFragment = ContentFragmentFactory.create(
                            ModuleArgs.create()
                                .setFlags(ContentFragmentFactory.FLAG_DIVIDER)
                                .setShowHeader(true)
                                .setPadding(16)
                                .setMargin(0)
                                .build()
                        )
                        transaction.add(R.id.fragment_container, moduleFragment)
                    }

                    // Nothing to show below the first list without a query or a non-empty item list
                    val query =
                        (dataSource as? RepositoryQueryHolder)?.repositoryQuery ?: (dataSource as? ListQuery)?.items
                        ?.takeIf { !it.isEmpty() }
                        ?: return

                    // The query above serves only as the exit test: a repository query passes as
                    // it is, while a list source passes only with a non-empty item list.
                    val builder = SnippetListFragment.newBuilder().setDefaults().setShowSearch(false).setShowFilter(false)
                        .setAutoHideIfEmpty(autoHideIfEmpty)
                    if (dataSource is RepositoryQueryHolder) {
                        builder.setRepositoryQuery((dataSource as? RepositoryQueryHolder)?.repositoryQuery)
                    } else if (dataSource is ListQuery) {
                        builder.setSnippets((dataSource as? ListQuery)?.items)
                    }

                    transaction.add(
                        R.id.fragment_container,
                        builder.create(),
                        "second_fragment"
                    )
                    // commitNow applies the add at once, so a later pager callback finds
                    // "second_fragment" and skips.
                    transaction.commitNow()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binder = ViewBinder.inflate(R.layout.fragment_my_lists_module, inflater, container)
        val toolbar = binder.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)
        arguments?.run {
            // These keys must match the ones written by Builder.toBundle; the data source key is a
            // literal in both places.
            firstSource = getParcelable(ARG_SECOND_FIRST_SOURCE)
            dataSource = getParcelable("ARG_SECOND_DATA_SOURCE")
            showDivider = getBoolean(ARG_SHOW_DIVIDER)
            autoHideIfEmpty = getBoolean(ARG_AUTO_HIDE_IF_EMPTY)
            // Fallback: a lone data source becomes the first source
            if (dataSource != null && firstSource == null) {
                firstSource = dataSource
                dataSource = null
                // The divider is turned off because there is no second list for it to separate.
                // Example: a Builder given only setStarredBasketsAsDataSource(true) shows the
                // starred baskets as the single, first list.
                showDivider = false
            }
        }

        // Removing the item first keeps repeated emissions from inflating it twice; without an
        // account, the item appears only when FeatureChecker reports enabled.
        DialogUtils.observeBoolean(this) { hasAccount ->
            toolbar.menu.removeItem(R.id.menu_create_basket)
            if (!hasAccount) {
                if (FeatureChecker.isEnabled(requireContext())) {
                    toolbar.inflateMenu(R.menu.create_basket_menu)
                }
            } else {
                toolbar.inflateMenu(R.menu.create_basket_menu)
            }
        }

        if (FragmentUtils.isActive(this) && childFragmentManager.findFragmentByTag("first_fragment") == null) {
            // Uses the same test as the second list. Example: a ListQuery with an empty item list
            // yields null here, and no first list is added.
            val query = (firstSource as? RepositoryQueryHolder)?.repositoryQuery ?: (firstSource as? ListQuery)?.items
                ?.takeIf { !it.isEmpty() }

            if (query != null) {
                // The first list is built with setMinimal, while the second list uses setDefaults.
                val builder = SnippetListFragment.newBuilder().setMinimal().setShowSearch(false).setShowFilter(false)
                    .setAutoHideIfEmpty(autoHideIfEmpty)
                if (firstSource is RepositoryQueryHolder) {
                    builder.setRepositoryQuery((firstSource as? RepositoryQueryHolder)?.repositoryQuery)
                } else if (firstSource is ListQuery) {
                    builder.setSnippets((firstSource as? ListQuery)?.items)
                }

                childFragmentManager.beginTransaction().add(
                    R.id.fragment_container,
                    builder.create(),
                    "first_fragment"
                ).commitNow()
            }
        }

        // Only the container is registered as the content view, while the whole inflated root is
        // returned.
        setContentView(binder.findView(R.id.fragment_container))

        return binder.root
    }

    /** "New list" opens the list editor for a new list. */
    override fun onToolbarItemClick(menuItem: MenuItem): Boolean {
        // Any other item is handled by the base class.
        if (menuItem.itemId != R.id.menu_create_basket) return super.onToolbarItemClick(menuItem)
        navigator().push(EditBasketFragment.create(), null)
        return true
    }

    override fun onSnippetSelected(sender: SnippetListFragment, snippet: OoiSnippet) {
        app.actions.openSnippet(sender, snippet)
    }

    /**
     * Collects the sources, title and flags; build wraps the result of toBundle as the new
     * fragment's arguments.
     */
    class Builder {

        var dataSource: Query? = null
        var firstSource: Query? = null
        var title: String? = null

        private var showDivider = false
        private var autoHideIfEmpty = false

        /**
         * -1 marks the id as unset, and toBundle then falls back to a default title.
         */
        private var titleResId = -1

        fun setShowDivider(showDivider: Boolean): Builder = apply {
            this.showDivider = showDivider
        }

        fun setAutoHideIfEmpty(autoHideIfEmpty: Boolean): Builder = apply {
            this.autoHideIfEmpty = autoHideIfEmpty
        }

        /**
         * Set the [BasketsRepository] items as the first data source.
         */
        fun setMyListsAsFirstSource(myListsAsFirstSource: Boolean): Builder {
            // The query is passed through a SnippetListFragment argument bundle and
            // queryFromArguments to become a Query; the MY_MAP and RECENTLY_VIEWED baskets are
            // excluded. Passing false clears the first source.
            firstSource = when (myListsAsFirstSource) {
                true -> SnippetListFragment.queryFromArguments(
                    SnippetListFragment.newBuilder()
                        .setQuery(
                            RepositoryQueryHolder(
                                BasketsRepositoryQuery.builder()
                                    .excludeIds(BasketsRepository.BasketId.MY_MAP.localId, BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                                    .build()
                            )
                        )
                        .create()
                        .arguments
                ).toQuery()
                false -> null
            }
            return this
        }

        /**
         * Set the starred baskets as the data source.
         */
        fun setStarredBasketsAsDataSource(starredBasketsAsDataSource: Boolean): Builder = apply {
            // Built the same way as the first source, but from the starred baskets query; passing
            // false clears it.
            dataSource = when (starredBasketsAsDataSource) {
                true -> SnippetListFragment.queryFromArguments(
                    SnippetListFragment.newBuilder()
                        .setQuery(RepositoryQueryHolder(StarredBasketsRepositoryQuery.builder().build()))
                        .create()
                        .arguments
                ).toQuery()
                false -> null
            }
        }

        fun setTitleResId(titleResId: Int): Builder {
            this.titleResId = titleResId
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun build(): MyListsModuleFragment =
            MyListsModuleFragment().apply { arguments = this@Builder.toBundle() }

        fun toBundle() = Bundle().apply {
            // Example: title "X" with titleResId -1 writes only "module_title"; setting both
            // writes both keys.
            if (title != null || titleResId != -1) {
                if (titleResId != -1) {
                    putInt("module_title_id", titleResId)
                }

                if (title != null) {
                    putString("module_title", title)
                }
            } else {
                // This also writes the default back into the builder, so a later toBundle call
                // takes the first branch with the same id.
                this@Builder.titleResId = com.zendelix.navigation.R.string.lists
                putInt("module_title_id", titleResId)
            }

            putBoolean(ARG_SHOW_DIVIDER, showDivider)
            putParcelable(ARG_SECOND_FIRST_SOURCE, firstSource)
            // Null sources are stored as null, and onCreateView reads them back as null.
            putParcelable("ARG_SECOND_DATA_SOURCE", dataSource)
            putBoolean(ARG_AUTO_HIDE_IF_EMPTY, autoHideIfEmpty)
        }
    }

    companion object {

        private const val ARG_SECOND_FIRST_SOURCE = "ARG_SECOND_FIRST_SOURCE"
        private const val ARG_SHOW_DIVIDER = "ARG_SHOW_DIVIDER"
        private const val ARG_AUTO_HIDE_IF_EMPTY = "auto_hide_if_empty"

        @JvmStatic
        fun newBuilder(): Builder = Builder()

    }
}
