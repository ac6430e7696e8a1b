/*
 * Shows one user's profile screen, keyed by the "user_id" argument that onCreate requires.
 * onCreate builds the view model and date formatter, onCreateView finds the views and the
 * ProfileModule children, and onActivityCreated starts observing the user so that each loaded user
 * reaches bindUser. bindUser sets the toolbar items, the edit button and the modules, then adds or
 * removes child list and feed fragments in one transaction depending on the block state. Toolbar
 * actions open dialogs whose answers come back to onConfirmed by tag; the repository callbacks
 * there request a sync and bind the cached user again.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.SpacerAttributes
import com.zendelix.showcase.framework.views.LoadingStateView

import app.binding.ViewBinder

import alert.AlertDialogFragment

import feed.NewsFeedFragment

import feedmodel.NewsFeedRequest

import app.dates.DateFormatterFactory

import app.dialog.DialogUtils

import device.NetworkUtils

import hf.ActionSource
import hf.ContentAction
import hf.ParentAware
import profile.ProfileModule

import routing.dismissDialog
import routing.openContent
import app.actions.openSnippet
import routing.reportContent
import routing.shareContent

import app.snippet.ContentListFragment
import app.snippet.SnippetListFragment

import spacer.SpacerFragment

import strings.AlertDialogFactory

import transitions.SharedElements

import app.navigation.FragmentUtils
import fragments.UserNameFormatter
import utils.ViewGroupUtils

import app.viewmodel.UserProfileViewModel

/**
 * Hosts the child list fragments as their listener and passes content actions and shared elements
 * on, using the cached user or the profile modules.
 */
class UserProfileFragment : BaseModuleFragment(), ActionSource,
    SnippetListFragment.OoiListListener, ContentListFragment.ContentListListener,
    AlertDialogFragment.ConfirmDialogListener, SharedElements.ShareableItem {

    /**
     * View references are null until onCreateView assigns them, and each stays null if its view is
     * missing from the layout, so every use goes through ?.
     */
    private var loadingState: LoadingStateView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var publicMessageView: TextView? = null
    private var editButton: FloatingActionButton? = null

    /**
     * Assigned in onCreate; bindUser passes it to every module, so binding before onCreate would
     * throw.
     */
    private lateinit var formatter: DateFormatterFactory

    private lateinit var viewModel: UserProfileViewModel

    private var toolbar: Toolbar? = null
    /**
     * The last user that loaded successfully; edit, menu, dialog and action handlers all do
     * nothing when it is null.
     */
    private var user: User? = null
    /**
     * Only the direct children of content_container that implement ProfileModule; null when that
     * container is not found.
     */
    private var contentModules: List<ProfileModule>? = null

    /**
     * Brings the whole screen in line with one user and the current block state; it is called on
     * every successful load and again after a block or unblock, so each step must tolerate running
     * twice.
     */
    private fun bindUser(user: User) {
        val repositoryManager = RepositoryManager.instance(requireContext())
        // Either relation, taken from the repositories at bind time, hides the tours, regions and
        // feed sections below.
        val isBlocking = repositoryManager.socialBlocking.isBlocking(user)
        val isBlocker = repositoryManager.socialBlockers.isBlocker(user)

        // Report is shown for every bound user, the own profile included.
        toolbar?.menu?.findItem(R.id.item_ugc_report)?.isVisible = true

        // The default local id stands for the own profile; a user loaded under a real id that
        // isLocalUser matches still takes this branch but gets no follower or block items.
        if (user.id != UserProfileRepository.userProfileDefaultLocalId()) {
            toolbar?.title = UserNameFormatter.format(user)
            if (!repositoryManager.userProfile.isLocalUser(user.id)) {
                // Remove follower is offered only when this user follows the local user.
                toolbar?.menu?.findItem(R.id.item_remove_follower)?.isVisible =
                    RepositoryManager.instance(requireContext()).socialFollowers.isFollower(user)
                val blockMenuItem = toolbar?.menu?.findItem(R.id.item_ugc_block)
                blockMenuItem?.isVisible = true
                // The same menu item toggles, so its title follows the current state: blocked
                // shows unblock, otherwise block.
                if (isBlocking) {
                    blockMenuItem?.title = getString(R.string.user_unblock)
                } else {
                    blockMenuItem?.title = getString(R.string.user_block)
                }
            }

            // Editing and the public message belong only to the default-local-id profile.
            editButton?.hide()
            publicMessageView?.visibility = View.GONE

        } else {
            editButton?.show()
            publicMessageView?.visibility = View.VISIBLE
        }

        // One request manager for all modules, tied to this fragment's lifecycle.
        val requestManager = OAGlide.with(this)

        contentModules?.let { modules ->
            for (module in modules) {
                // Every module gets the same request manager and formatter. ParentAware modules
                // are reattached to this fragment on every bind.
                module.bind(oax(), requestManager, formatter, user)

                if (module is ParentAware) {
                    module.attachParent(this)
                }
            }
        }

        // All removals and additions go into one transaction so the screen changes in a single
        // step.
        val fragmentTransaction = childFragmentManager.beginTransaction()

        // Tagged section fragments are removed when any block relation exists; fragments added
        // without a tag are not looked up here.
        if (isBlocking || isBlocker) {
            childFragmentManager.findFragmentByTag("latest_tours")?.let {
                fragmentTransaction.remove(it)
            }
            childFragmentManager.findFragmentByTag("latest_tours_divider")?.let {
                fragmentTransaction.remove(it)
            }
            childFragmentManager.findFragmentByTag("favored_regions")?.let {
                fragmentTransaction.remove(it)
            }
            childFragmentManager.findFragmentByTag("user_feed")?.let {
                fragmentTransaction.remove(it)
            }
            childFragmentManager.findFragmentByTag("user_feed_divider")?.let {
                fragmentTransaction.remove(it)
            }
        }

        // Each section is added only when its tag is not already present, so a rebind does not
        // stack duplicate sections.
        if (!isBlocking && !isBlocker) {
            // No section when stats are missing or the user has published nothing, for example
            // publishedToursCount 0.
            if (user.stats != null && user.stats.publishedToursCount > 0) {
                if (childFragmentManager.findFragmentByTag("latest_tours") == null) {
                    // Latest tours
                    fragmentTransaction.add(
                        R.id.latest_tours_container,
                        SpacerFragment.newInstance(
                            SpacerAttributes.builder()
                                .height(32).build()
                        )
                    )

                    // Shows at most five of the user's tours with paging off, under a count title;
                    // the tag lets later binds find it.
                    fragmentTransaction.add(
                        R.id.latest_tours_container,
                        ContentListFragment.builder()
                            .title(getString(R.string.recentlyEditedPublicProfile))
                            .showCount(true)
                            .clickable(true)
                            .snippetList(
                                SnippetListFragment.builder()
                                    .query(ToursContentQuery.builder().userId(user.id).build())
                                    .limit(5)
                                    .pagingEnabled(false)
                                    .itemPadding(0)
                            )
                            .build(),
                        "latest_tours"
                    )

                    // Tagged so the blocked branch can remove this divider together with the list.
                    fragmentTransaction.add(
                        R.id.latest_tours_container,
                        SpacerFragment.newInstance(
                            SpacerAttributes.builder()
                                .height(32).showDivider(true).dividerInsetStart(16).dividerInsetEnd(0)
                                .dividerGravity(Gravity.BOTTOM).build()
                        ),
                        "latest_tours_divider"
                    )
                }
            }

            // An empty regions list adds nothing; otherwise up to three regions are shown in a
            // horizontal row.
            if (user.regions.isNotEmpty()) {
                if (childFragmentManager.findFragmentByTag("favored_regions") == null) {
                    // Favored regions
                    val travelGuideEnabled = resources
                        .getBoolean(R.bool.travel_guide__enabled)

                    fragmentTransaction.add(
                        R.id.content_container,
                        SpacerFragment.newInstance(
                            SpacerAttributes.builder()
                                .height(32).build()
                        )
                    )

                    fragmentTransaction.add(
                        R.id.content_container,
                        ContentListFragment.builder()
                            .title(getString(R.string.regions))
                            .clickable(travelGuideEnabled)
                            .snippetList(
                                SnippetListFragment.builder()
                                    .pagingEnabled(false)
                                    .clickable(travelGuideEnabled)
                                    .horizontal()
                                    .limit(3)
                                    .itemPadding(0)
                                    .ids(CollectionUtils.asIdList(user.regions))
                            )
                            .build(),
                        "favored_regions"
                    )
                }
            }

            // replace rather than add, so any fragment already in the feed container is swapped
            // for the new feed.
            if (childFragmentManager.findFragmentByTag("user_feed") == null) {
                // User feed
                fragmentTransaction.replace(
                    R.id.user_page_news_feed_container,
                    NewsFeedFragment.create(
                        NewsFeedRequest(
                            user.id,
                            OoiType.USER
                        ),
                        showToolbar = false,
                        titleRes = if (user.id == UserProfileRepository.userProfileDefaultLocalId()) {
                            // Own-profile feed title, chosen only for the default local id.
                            R.string.mypage_feed_title
                        } else {
                            // Title for every other user's feed.
                            R.string.profile_feed_title
                        }
                    ),
                    "user_feed"
                )

                // Divider added under the feed in the same container, tagged for removal on block.
                fragmentTransaction.add(
                    R.id.user_page_news_feed_container,
                    SpacerFragment.newInstance(
                        SpacerAttributes.builder()
                            .height(16).showDivider(true).dividerInsetStart(16).dividerInsetEnd(0)
                            .dividerGravity(Gravity.CENTER).build()
                    ),
                    "user_feed_divider"
                )
            }
        }

        // The transaction runs only when it is not empty and the fragment is still attached, since
        // bindUser is reached from a LiveData callback.
        if (!fragmentTransaction.isEmpty && FragmentUtils.isAttached(this)) {
            // commitNow runs synchronously, so the tags are findable at once and a rebind right
            // after sees the sections and does not add them again.
            fragmentTransaction.commitNow()
        }
    }

    /**
     * Receives the answer of the first confirmation; false only closes the dialog and nothing is
     * blocked or unblocked.
     */
    private fun showBlockDialog(shouldBlock: Boolean) {
        if (!shouldBlock) {
            dismissDialog(this)
            return
        }

        val socialBlocking = RepositoryManager.instance(requireContext()).socialBlocking
        // Without a loaded user there is nothing to block, so no dialog appears.
        val user = user ?: return
        val isBlocking = socialBlocking.isBlocking(user)

        // Title and message follow the current state, so an already blocked user gets the unblock
        // wording; the user's name is filled into the title, with orEmpty standing in for a null
        // name.
        val titleRes = if (isBlocking) {R.string.user_unblock_dialog_title} else {R.string.user_block_dialog_title}

        // The tag is what onConfirmed matches to route the positive answer to block or unblock.
        showDialog(
            AlertDialogFragment.builder()
                .title(
                    AlertDialogFactory.from(
                        requireContext(),
                        titleRes
                    ).argument(UserNameFormatter.format(user).orEmpty()).text()
                )
                .message(
                    getString(
                        if (isBlocking) {
                            R.string.user_unblock_dialog_text
                        } else {
                            R.string.user_block_dialog_text
                        }
                    ),
                )
                .positiveButton(getString(R.string.yes))
                .negativeButton(getString(R.string.no))
                .cancelable(true)
                .cancelOnTouchOutside(true)
                .build(),
            "block_user_dialog_tag"
        )
    }

    // region LiveData callback methods
    private fun onUserLoaded(user: User?) {
        // The pull-to-refresh spinner stops on success and on failure alike.
        swipeRefresh?.isRefreshing = false

        if (user != null) {
            loadingState?.setState(LoadingStateView.State.IDLE)

            // Pull-to-refresh stays disabled from onCreateView until the first successful load.
            swipeRefresh?.isEnabled = true

            // Cached before binding so the menu, dialog and edit handlers work on the user now
            // shown.
            this.user = user
            bindUser(user)

        } else {
            // On a null user the error state offers reload; each failure sets the listener again,
            // and a click shows the busy state before asking the view model.
            loadingState?.setState(LoadingStateView.State.ERRONEOUS_ICON)
            loadingState?.setOnReloadClickListener {
                loadingState?.setState(LoadingStateView.State.BUSY)
                viewModel.reload()
            }
        }
    }

    /**
     * The removed object is not used; only the followers list is synced again.
     */
    private fun onFollowerRemoved(repositoryManager: RepositoryManager, idObject: IdObject?) {
        // update followers
        repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWERS)
    }

    /**
     * The blocked list is synced again after unblocking; the profile shows the new state.
     */
    private fun onUserUnblocked(repositoryManager: RepositoryManager, unit: Unit?) {
        // update blocked users
        repositoryManager.requestSync(Repository.Type.SOCIAL_BLOCKING)
        // Rebinds the cached user only while the fragment is added, so a callback after detach
        // changes no views.
        user?.takeIf { isAdded }?.let(::bindUser)
    }

    /**
     * The blocked list is synced again after blocking; the profile shows the new state.
     */
    private fun onUserBlocked(repositoryManager: RepositoryManager, unit: Unit?) {
        // update blocked users
        repositoryManager.requestSync(Repository.Type.SOCIAL_BLOCKING)
        // Same rebind as after unblocking, so the block title flips and the sections are removed.
        user?.takeIf { isAdded }?.let(::bindUser)
    }
    // endregion

    // region onClick methods
    private fun onRefresh() {
        // Refreshes the user and, when the feed fragment exists, which it does not while a block
        // relation holds, that feed too.
        viewModel.refresh()

        // Inform the ugc feed if we can
        val ugcFeedFragment = childFragmentManager.findFragmentByTag("user_feed") as? NewsFeedFragment

        ugcFeedFragment?.refresh()
    }

    /**
     * Opens the edit screen for the cached user; with no user loaded the click does nothing.
     */
    private fun onEditClick(view: View) {
        user?.let { user ->
            navigator().push(
                EditProfileFragment.newInstance(
                    getString(R.string.profile_edit),
                    user
                ), null
            )
        }
    }
    // endregion

    // ConfirmDialogListener
    override fun onConfirmed(fragment: AlertDialogFragment, which: Int) {
        // Only a positive answer on the remove follower dialog deletes the follower; delete may
        // return null, in which case no request or sync runs.
        if (fragment.getTag() == "remove_follower_dialog_tag" && which == DialogInterface.BUTTON_POSITIVE) {
            user?.let {
                val repositoryManager = RepositoryManager.instance(requireContext())
                val request = repositoryManager.socialFollowers.delete(it)
                request?.async {
                    onFollowerRemoved(repositoryManager, it)
                }
            }
        }
        // Block or unblock is decided by the state at confirmation time, not when the dialog was
        // built.
        if (fragment.tag == "block_user_dialog_tag" && which == DialogInterface.BUTTON_POSITIVE) {
            user?.let {
                val repositoryManager = RepositoryManager.instance(requireContext())
                val isBlocking = repositoryManager.socialBlocking.isBlocking(it)
                if (isBlocking) {
                    repositoryManager.socialBlocking.unblock(it).async {
                        onUserUnblocked(repositoryManager, it)
                    }
                } else {
                    repositoryManager.socialBlocking.block(it).async {
                        onUserBlocked(repositoryManager, it)
                    }
                }
            }
        }
    }

    // region ActionSource methods
    override fun onContentAction(action: ContentAction) {
        // Content actions run on the cached user together with the modules' shared elements, and
        // are dropped before the first load.
        user?.let {
            action.perform(this, it, sharedElements())
        }
    }
    // endregion

    // region Menu
    override fun onToolbarItemClick(menuItem: MenuItem): Boolean {
        // Every handled item returns true even when it returns early for a missing user; unknown
        // items go to the base class.
        when (menuItem.itemId) {
            R.id.item_share -> {
                val user: User = user ?: return true

                val context = requireContext()

                // Verify sharing requirements
                if (!NetworkUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.alert_sharing_online, Toast.LENGTH_SHORT)
                        .show()
                    return true
                }

                shareContent(
                    this,
                    user,
                    listOf(UserNameFormatter.formatShort(user))
                )
            }
            R.id.item_ugc_report -> {
                // Report needs both a user and a non-null id, otherwise the click is consumed
                // silently.
                val objectId: IdObject = user ?: return true
                val id = objectId.id ?: return true
                reportContent(this, id)
            }
            R.id.item_remove_follower -> {
                val user: User = user ?: return true
                // The dialog reuses the menu item's title and shows the user's name; its tag is
                // matched in onConfirmed.
                showDialog(
                    AlertDialogFragment.builder()
                        .title(menuItem.title)
                        .message(UserNameFormatter.format(user))
                        .positiveButton(getString(R.string.yes))
                        .negativeButton(getString(R.string.no))
                        .build(),
                    "remove_follower_dialog_tag"
                )
            }
            R.id.item_ugc_block -> {
                // Blocking asks for confirmation twice: first through DialogUtils, then, on a true
                // answer, through the block dialog.
                DialogUtils.askConfirmation(this) { confirmed ->
                    showBlockDialog(
                        confirmed
                    )
                }
            }
            else -> return super.onToolbarItemClick(menuItem)
        }
        // Reached by every handled branch, marking the click as consumed.
        return true
    }
    // endregion

    // region ListListener
    override fun onOoiSnippetClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Snippet clicks from child lists are opened relative to the list fragment that reported
        // them.
        openSnippet(fragment, snippet)
    }
    // endregion

    // region ListListener
    override fun onContentListClick(fragment: ContentListFragment) {
        // Title clicks on a content list open that list's content.
        openContent(this, fragment)
    }

    override fun onContentListEmpty(fragment: ContentListFragment) {
        // Not needed
    }
    // endregion

    // region Lifecycle
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Observation starts here, after onCreateView has created loadingState, so the busy state
        // can be shown right away.
        super.onActivityCreated(savedInstanceState)

        arguments?.getString("user_id")?.let { userId ->
            loadingState?.setState(LoadingStateView.State.BUSY)

            // Observed with the module lifecycle owner; each emission, null included, goes to
            // onUserLoaded.
            viewModel.loadUser(userId).observe(moduleLifecycleOwner()) {
                onUserLoaded(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the view model and its loaded user outlive view recreation.
        viewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)

        formatter = DateFormatterFactory.create(requireContext())

        // A missing user_id throws here; on first creation only, the user is added to the recently
        // viewed basket, so restoring from saved state does not add it again.
        arguments?.getString("user_id")?.let { userId ->
            if (savedInstanceState == null) {
                // The own profile under the default local id is never recorded as recently viewed.
                if (userId != UserProfileRepository.userProfileDefaultLocalId()) {
                    // Fire and forget: no callback is passed to async.
                    RepositoryManager.instance(context)
                        .baskets.updateItems(BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId(), BasketsRepository.Utils.BasketOp.ADD, userId).async(null)
                }
            }
        } ?: throw RuntimeException("Cant be started without id argument")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // All views below are looked up from this one inflated layout.
        val binder = ViewBinder.inflate(R.layout.fragment_user_profile_module, inflater, container)

        // All three user-specific items start hidden; bindUser shows them once the user and
        // relations are known.
        toolbar = binder.findView<Toolbar>(R.id.toolbar).also { toolbar ->
            setupToolbar(toolbar)

            // Hide the remove follower action menu item
            toolbar?.menu?.findItem(R.id.item_remove_follower)?.isVisible = false

            // Hide the report action menu item
            toolbar?.menu?.findItem(R.id.item_ugc_report)?.isVisible = false

            // Hide the block action menu item
            toolbar?.menu?.findItem(R.id.item_ugc_block)?.isVisible = false
        }

        loadingState = binder.findView<LoadingStateView>(R.id.loading_state)

        // The longer pull distance makes refreshing need a deliberate drag; the layout stays
        // disabled until onUserLoaded enables it.
        swipeRefresh = binder.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.apply {
            setDistanceToTriggerSync(600)
            isEnabled = false

            setOnRefreshListener { onRefresh() }
        }

        publicMessageView = binder.findView(R.id.user_profile_public_message)

        editButton = binder.findView<FloatingActionButton>(R.id.fab_edit)?.apply {
            setOnClickListener { view -> onEditClick(view) }
        }

        // Children that are not ProfileModule are skipped; these modules are the ones bindUser
        // binds and sharedElements queries.
        contentModules = binder.findView<ViewGroup>(R.id.content_container)
            ?.let { ViewGroupUtils.children(it) }
            ?.mapNotNull { it as? ProfileModule }

        // The root goes through prepareRootView before it is returned.
        return binder.root().also {
            prepareRootView(it)
        }
    }
    // endregion

    override fun sharedElements(vararg extras: Any?): List<Pair<View, String>> {
        // Gathers shared elements from the modules that implement ShareableItem, in child order,
        // passing the extras on; an empty list when there are none.
        val allSharedElements = mutableListOf<Pair<View, String>>()
        contentModules?.forEach {
            val shareableModule = (it as? SharedElements.ShareableItem)
            val sharedElements = shareableModule?.sharedElements(*extras)

            if (sharedElements != null) {
                allSharedElements.addAll(sharedElements)
            }
        }

        return allSharedElements
    }

    /**
     * Every factory below ends in create, so all instances carry the same argument keys.
     */
    companion object Factory {
        @JvmStatic
        fun create(title: String?, userId: String?): UserProfileFragment {
            // user_id is read by onCreate and onActivityCreated; a null id makes onCreate throw.
            val arguments = Bundle().apply {
                putString(
                    "module_title",
                    title
                )
                putString("user_id", userId)
                // Supplies this screen's toolbar menu, which holds the share, report, remove
                // follower and block items handled above.
                putInt("module_toolbar_menu_id", R.menu.user_profile_menu)
            }
            return UserProfileFragment().apply {
                this.arguments = arguments
            }
        }

        @JvmStatic
        fun newInstance(context: Context, user: User): UserProfileFragment {
            // Only the user's id is kept; the user is loaded again by the view model.
            return newInstanceById(context, user.id)
        }

        @JvmStatic
        fun newInstanceById(context: Context, userId: String): UserProfileFragment {
            // The default local id gets the own-profile title; any other id gets the generic
            // profile title.
            val title: String = when (userId) {
                UserProfileRepository.userProfileDefaultLocalId() -> context.getString(R.string.community_myProfile)
                else -> context.getString(R.string.profile)
            }

            return create(title, userId)
        }

        @JvmStatic
        fun newInstanceForAuthor(author: Author): UserProfileFragment {
            // The author's name becomes the module title, without the lookup newInstanceById does.
            return create(author.name, author.id)
        }
    }
}
