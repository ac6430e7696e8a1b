/*
 * Shows the signed-in user's personal page. It inflates a layout, recursively collects its page
 * sections, profile banner views and ad views, and keeps them bound to the user, sync status, "for
 * you" answer and banner data that two view models publish as LiveData. onCreate builds the view
 * models and formatter, and onCreateView collects the views; both must run before
 * onActivityCreated subscribes, because every observer callback reads them. Sync status drives one
 * shared snackbar and the enabled state of the refresh controls. Dialog results are routed by
 * fragment tag, and logout runs in a child fragment added without a container, which pauses sync
 * UI updates while it is attached.
 */
package app.ui

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.Repository.Type
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.InvalidTokenError
import com.zendelix.sdk.api.sync.engine.NetworkError
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.ThemeUtils
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView

import app.detail.ChildFragment
import app.detail.FragmentActionDelegate

import mypage.ActionHandler
import mypage.MyPageAction
import mypage.MyPageView

import account.LogoutFragment
import alert.AlertDialogFragment
import banner.ProfileBannerListener
import banner.ProfileBannerView
import share.ShareableContent
import strings.AlertDialogFactory
import app.navigation.FragmentUtils
import utils.ViewGroupUtils
import app.dates.DateFormatterFactory
import app.display.DisplayUtils
import ads.AdMobUtils
import app.binding.ViewBinder
import settings.DialogTracker
import settings.SettingsHostFragment
import app.viewmodel.MyPageViewModel
import app.viewmodel.ProfileBannersViewModel

import com.zendelix.navigation.R as NavR

import java.util.ArrayList

/**
 * The user's personal homepage.
 */
class MyPageFragment : BaseModuleFragment(),
    AlertDialogFragment.ConfirmDialogListener,
    ProfileBannerListener,
    ActionHandler,
    Observer<User?>,
    ShareableContent.ShareableItem,
    ChildFragment.Listener,
    LogoutFragment.LogoutListener {
    private var toolbar: Toolbar? = null
    /**
     * Page sections found under the inflated root by collectViews. Each one gets this fragment as
     * its action handler and is rebound on every user, sync or "for you" change. Null until
     * onCreateView has run.
     */
    private var myPageViews: List<MyPageView>? = null
    /**
     * Ad views set up on each user change. When signed out they are set up with true in the
     * argument that carries isProUser when signed in.
     */
    private var adMobViews: List<AdMobView>? = null
    /**
     * Banner views that receive every banner list emitted by the activity-scoped banner view
     * model.
     */
    private var profileBanners: List<ProfileBannerView>? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var contentContainer: ViewGroup? = null
    private var loadingStateView: LoadingStateView? = null
    /**
     * Visible only while a user is signed in, and disabled while a non-beacon sync is running.
     */
    private var syncButton: View? = null
    private var userGroupView: View? = null

    /**
     * The only snackbar used for sync progress, pending items and sync errors. showSnackbar reuses
     * it and dismissSnackbar forgets it, so at most one is on screen.
     */
    private var snackbar: Snackbar? = null
    // set when the user hides the sync progress snackbar, reset on a manual sync
    private var suppressSyncSnackbar = false

    /**
     * Last user delivered to onChanged. Null means signed out. updateSyncUi branches on it and
     * performAction passes it on.
     */
    private var user: User? = null

    private var binding: ViewBinder? = null

    private lateinit var viewModel: MyPageViewModel

    private lateinit var profileBannersViewModel: ProfileBannersViewModel

    /**
     * Built once in onCreate and reused by every bind call on the page sections.
     */
    private lateinit var formatter: DateFormatterFactory

    /**
     * Creates a snackbar only when none is held and the fragment has a view; otherwise it updates
     * the held one's text and progress state in place. It returns null when none was held and the
     * view is gone, so callers chain with ?.
     */
    private fun showSnackbar(message: String, isSynchronizing: Boolean): Snackbar? {
        val previous = snackbar
        if (previous == null) {
            view?.let { theView ->
                snackbar = ThemeUtils.createSnackbar(requireContext(), theView, message, isSynchronizing)
            }
        } else {
            ThemeUtils.updateSnackbar(previous, message, isSynchronizing)
        }

        return snackbar
    }

    /**
     * Clearing the reference as well as dismissing it makes the next showSnackbar create a fresh
     * snackbar instead of updating a dismissed one.
     */
    private fun dismissSnackbar() {
        snackbar?.dismiss()
        snackbar = null
    }

    /**
     * A new delegate is created per call; it keeps no state between child fragment actions.
     */
    override fun onFragmentAction(fragment: ChildFragment) {
        FragmentActionDelegate(this).onFragmentAction(fragment)
    }

    override fun onFragmentEvent(fragment: ChildFragment) {
        val tag = fragment.tag

        // The tag is compared as it stands. Only this dialog's event opens the knowledge page;
        // every other tag goes to the shared delegate.
        if ("challenge_knowlegde_page_dialog" == tag) {
            navigator().open(KnowledgePage.create(), null)
        } else {
            FragmentActionDelegate(this).onFragmentEvent(fragment)
        }
    }

    /**
     * Results that arrive after FragmentUtils.isActive reports the fragment inactive are dropped
     * without dismissing the dialog.
     */
    override fun onDialogResult(fragment: AlertDialogFragment, which: Int) {
        if (!FragmentUtils.isActive(this)) {
            return
        }

        // Every branch dismisses the dialog first, whichever button was pressed, and acts only on
        // one specific button.
        when (fragment.tag) {
            "logout_dialog" -> {
                fragment.dismiss()

                // Hides the content and drops the snackbar, then attaches the logout fragment.
                // While it is attached, updateSyncUi returns early; onLogoutFinished removes it.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dismissSnackbar()
                    setLoading(true)

                    childFragmentManager
                        .beginTransaction()
                        .add(LogoutFragment.create(), "logout_fragment")
                        .commit()
                }
            }
            "memory_sync_dialog" -> {
                fragment.dismiss()

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // This is the deferred path from startSync: with low storage, the community
                    // sync starts only once the user confirms here.
                    RepositoryManager.instance(context).requestCommunitySync(SyncTrigger.USER)
                }
            }
            "show_track_dialog" -> {
                fragment.dismiss()

                // The negative button carries the track-details label set in handleIntentData, and
                // the first extra is the saved track's id. An empty or null extras list does
                // nothing.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    fragment.extras()?.firstOrNull()?.let { id ->
                        navigator().open(OoiLinks.create(id, OoiType.TRACK), null)
                    }
                }
            }
            "memory_low_dialog" -> {
                fragment.dismiss()

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    performAction(MyPageAction.OPEN_LOGIN)
                }
            }
            "memory_register_dialog" -> {
                fragment.dismiss()

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    performAction(MyPageAction.OPEN_REGISTER)
                }
            }
        }
    }

    /**
     * Pushes the same answer to every collected page section, sharing one request manager from
     * OAGlide.with(this).
     */
    private fun notifyForYouAnswer(forYouAnswer: ForYouAnswer) {
        val requestManager = OAGlide.with(this)

        myPageViews?.forEach { view ->
            view.bindForYouAnswer(
                oax(),
                requestManager,
                formatter,
                forYouAnswer
            )
        }
    }

    private fun updateViewsWithUser(user: User?, syncStatus: SyncStatus?) {
        val requestManager = OAGlide.with(this)
        // A null status, for example before the sync LiveData has emitted, is replaced by an empty
        // built status, so sections always receive a non-null one.
        val status = syncStatus ?: SyncStatus.builder().build()

        myPageViews?.forEach { view ->
            view.bindUser(
                oax(),
                requestManager,
                formatter,
                user,
                status
            )
        }
    }

    /**
     * Concatenates, in view-tree order, the shared elements of those sections that implement
     * ShareableItem; null results are skipped. The list goes to MyPageAction.execute as transition
     * elements.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View?, String?>> {
        val list = ArrayList<Pair<View?, String?>>()
        myPageViews?.forEach { view ->
            if (view is ShareableContent.ShareableItem) {
                val sharedElements =
                    view.getSharedElements(*extras)
                if (sharedElements != null) {
                    list.addAll(sharedElements)
                }
            }
        }

        return list
    }

    /**
     * Lets one recursive pass return all three view lists together.
     */
    private class ViewLists(
            val myPageViews: List<MyPageView>,
            val profileBanners: List<ProfileBannerView>,
            val admobViews: List<AdMobView>
    )

    /**
     * Depth-first scan. A child implementing several interfaces lands in several lists, and a
     * ViewGroup is both recorded and descended into. A non-ViewGroup root yields three empty
     * lists.
     */
    private fun collectViews(root: View): ViewLists {
        val myPageViews = mutableListOf<MyPageView>()
        val profileBanners = mutableListOf<ProfileBannerView>()
        val adMobViews = mutableListOf<AdMobView>()

        if (root !is ViewGroup) {
            return ViewLists(myPageViews, profileBanners, adMobViews)
        }

        val viewsToScan = ViewGroupUtils.children(root)

        for (childView in viewsToScan) {
            if (childView is MyPageView) {
                myPageViews.add(childView)
            }

            if (childView is ProfileBannerView) {
                profileBanners.add(childView)
            }

            if (childView is AdMobView) {
                adMobViews.add(childView)
            }

            if (childView is ViewGroup) {
                val subViewLists = collectViews(childView)
                myPageViews.addAll(subViewLists.myPageViews)
                profileBanners.addAll(subViewLists.profileBanners)
                adMobViews.addAll(subViewLists.admobViews)
            }
        }

        return ViewLists(myPageViews, profileBanners, adMobViews)
    }

    /**
     * Names a repository only when exactly one is syncing. For example, [ROUTES] gives the
     * "syncing" text with the tours label, while [ROUTES, IMAGES], an empty list or an unlisted
     * type gives the generic running message.
     */
    private fun getSyncMessage(syncRepositories: List<Type>): String {
        val repositoryType: Type? = if (syncRepositories.size == 1) {
            syncRepositories.firstOrNull()
        } else {
            null
        }

        // no single repository => generic message
        if (repositoryType == null) {
            return getString(NavR.string.sync_running)
        }

        val resId = when (repositoryType) {
            Type.BASKETS -> NavR.string.lists
            Type.ROUTES -> NavR.string.tours
            Type.USER_PROFILE -> NavR.string.profile
            Type.STARRED_BASKETS -> NavR.string.starredLists
            Type.CONDITIONS -> NavR.string.currentConditions
            Type.COMMENTS -> NavR.string.comments
            Type.OFFLINE -> NavR.string.offline_content
            Type.IMAGES -> NavR.string.images
            Type.PURCHASES -> NavR.string.community_purchases
            else -> return getString(NavR.string.sync_running)
        }

        // Fills the repository label into the "syncing" string as its placeholder.
        return AlertDialogFactory.from(
            requireContext(),
            NavR.string.syncing
        ).placeholder(
            resId
        ).format()
    }

    /**
     * Runs on every user emission. It ends the loading state, sets up ads, toggles sync controls
     * and the toolbar menu, then refreshes the sync UI and sections with the current sync value.
     */
    override fun onChanged(newUser: User?) {
        loadingStateView?.setState(LoadingStateView.State.IDLE)

        RepositoryManager.instance(context)

        setLoading(false)

        // A user whose membership is null counts as not pro.
        val isProUser = (newUser != null && newUser.membership?.isProUser == true)

        val myAdMobViews = adMobViews
        if (newUser != null) {
            if (myAdMobViews != null) {
                AdMobUtils.setupAds(context, isProUser, myAdMobViews)
            }
        } else {
            if (myAdMobViews != null) {
                AdMobUtils.setupAds(context, true, myAdMobViews)
            }
        }

        if (newUser == null) {
            user = null

            syncButton?.isVisible = false
            swipeRefreshLayout?.isEnabled = false

            // The menu is cleared on sign-out only when the arguments carry a non-zero menu id,
            // which newInstance always sets.
            if ((arguments?.getInt("module_toolbar_menu_id") ?: 0) != 0) {
                toolbar?.menu?.clear()
            }
        } else {
            user = newUser
            syncButton?.isVisible = true
            swipeRefreshLayout?.isEnabled = true

            // A login dialog still showing is closed once a user arrives. The menu is cleared
            // before inflating so repeated emissions do not stack duplicate items.
            dismissDialog("login_dialog_fragment")
            val menuId = arguments?.getInt("module_toolbar_menu_id") ?: 0
            if (menuId != 0) {
                toolbar?.menu?.clear()
                toolbar?.inflateMenu(menuId)
            }
        }

        // The user field is assigned above because updateSyncUi branches on it.
        updateSyncUi(viewModel.syncStatus().value)
        updateViewsWithUser(newUser, viewModel.syncStatus().value)
    }

    /**
     * No-op when there is no status yet, when called off the main thread, or while the logout
     * fragment is attached.
     */
    private fun updateSyncUi(syncStatus: SyncStatus?) {
        if (syncStatus == null ||
            Looper.myLooper() != Looper.getMainLooper() ||
            childFragmentManager.findFragmentByTag("logout_fragment") != null
        ) {
            return
        }

        // A sync that queries only BUDDY_BEACON is treated as not running. [BUDDY_BEACON] leaves
        // the controls enabled, while [BUDDY_BEACON, ROUTES] disables them.
        val isBeaconOnly =
            syncStatus.queriedRepositories.size == 1 && syncStatus.queriedRepositories[0] == Type.BUDDY_BEACON

        // During a real sync the refresh spinner is stopped and pull-to-refresh, the sync button
        // and the user group view are disabled until an idle status arrives.
        if (syncStatus.isRunning && !isBeaconOnly) {
            swipeRefreshLayout?.isRefreshing = false
            swipeRefreshLayout?.isEnabled = false
            syncButton?.isEnabled = false
            userGroupView?.isEnabled = false

            if (!suppressSyncSnackbar) {
                val repositories = syncStatus.getCurrentRepositories()
                val snackbar = showSnackbar(getSyncMessage(repositories), true)
                    ?.setAction(
                        NavR.string.showLess
                    ) {
                        // "Show less" hides progress snackbars for the rest of this sync session;
                        // startSync clears the flag.
                        suppressSyncSnackbar = true
                        dismissSnackbar()
                    }
                ThemeUtils.setSnackbarDuration(snackbar, 1)
            }

            if (user != null) {
                updateViewsWithUser(user, syncStatus)
            }
        } else if (user != null) {
            swipeRefreshLayout?.isRefreshing = false
            swipeRefreshLayout?.isEnabled = true
            syncButton?.isEnabled = true
            userGroupView?.isEnabled = true

            val syncError = syncStatus.syncError

            if (syncError == null) {
                // unsynced objects
                val itemsToSync = UnsyncedContent.mapByRepository(
                    requireContext(),
                    syncStatus.getUnsyncedObjectIds()
                )

                val itemsCount =
                    itemsToSync?.values?.flatten()?.size ?: 0

                if (itemsCount > 0 &&
                    user != null
                ) {
                    showSnackbar(
                        AlertDialogFactory.quantity(
                            requireContext(),
                            NavR.plurals.sync_pending_element_quantity,
                            itemsCount
                        ).format(), false
                    )?.setAction(
                        NavR.string.view
                    ) { navigator().open(UnsyncedContent.create(), null) }
                } else {
                    dismissSnackbar()
                }

                updateViewsWithUser(user, syncStatus)
            } else {
                // errors
                val syncMessage = syncError.userErrorMessage(requireContext())

                if (syncMessage != null) {
                    if (syncError is NetworkError && !ConnectivityHelper.isNetworkAvailable(
                            requireContext()
                        )) {
                        dismissSnackbar()
                    } else {
                        val snackbar = showSnackbar(syncMessage, false)
                        ThemeUtils.setSnackbarDuration(snackbar, 3)
                        if (syncError is InvalidTokenError) {
                            snackbar?.setAction(
                                NavR.string.logout
                            ) { performAction(MyPageAction.SIGN_OUT) }
                        } else {
                            snackbar?.setAction(
                                NavR.string.action_try_reload
                            ) { startSync() }
                        }
                    }
                    updateViewsWithUser(user, syncStatus)
                } else {
                    dismissSnackbar()
                }
            }
        } else {
            // Signed out: no refresh gesture and no sync snackbar.
            swipeRefreshLayout?.isRefreshing = false
            swipeRefreshLayout?.isEnabled = false

            dismissSnackbar()
        }
    }

    /**
     * Removing the logout fragment lets updateSyncUi resume. commitAllowingStateLoss keeps the
     * removal from throwing if the callback arrives after the state was saved.
     */
    override fun onLogoutFinished(fragment: LogoutFragment, logoutResult: JavaResult<Unit>) {
        if (!FragmentUtils.isActive(this)) {
            return
        }

        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /**
     * The user may be null here; the action receives it together with the current shared elements.
     */
    override fun performAction(action: MyPageAction) {
        action.execute(this, user, getSharedElements())
    }

    /**
     * Handles only "new_track_saved" with a non-null ooi id and always returns the base class
     * result. The observer ignores emissions while the track is unsynced content and waits for a
     * later one.
     */
    override fun handleIntentData(intentData: Bundle): Boolean {
        val intentAction = intentData.getString("intent_action")

        when (intentAction) {
            "new_track_saved" -> {
                val ooiId = intentData.getString("ooi_id")

                ooiId?.let {
                    val data = viewModel.ooi(it)

                    data.observe(observerLifecycleOwner(), object : Observer<OoiDetailed> {
                        override fun onChanged(ooiDetailed: OoiDetailed) {
                            if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooiDetailed)) {
                                return
                            }

                            // The id is stored as an extra so the track-details button in
                            // onDialogResult can open this track.
                            val alertDialogBuilder = AlertDialogFragment
                                .builder()
                                .extras(listOf(it))
                                .title(requireContext().getString(NavR.string.track_saveDialog_title))
                                .positiveButton(
                                    requireContext().getString(NavR.string.ok)
                                )
                                .negativeButton(
                                    requireContext().getString(
                                        NavR.string.track_saved_dialogue_button_track_details_option
                                    )
                                )

                            // With a task id, the dialog waits until the task is loaded, linked to
                            // this track, updated, and a FACILITIES plus TASKS sync is requested.
                            // A null loaded task leaves the observer attached and shows no dialog.
                            if (intentData.containsKey("facility_inspection_task_id")) {
                                val taskId = intentData.getString("facility_inspection_task_id")

                                if (taskId != null) {
                                    RepositoryManager.instance(requireContext()).tasks.load(taskId)
                                        .async { task ->
                                            if (task == null) {
                                                return@async
                                            }

                                            val trackSnippet = ooiDetailed as TrackSnippet

                                            val updatedTask = task.newBuilder()
                                                .relatedTrack(trackSnippet)
                                                .build()

                                            val tasks = RepositoryManager.instance(requireContext()).tasks

                                            val request = tasks.update(updatedTask)

                                            request?.async { _: Task? ->
                                                RepositoryManager.instance(requireContext())
                                                    .requestSync(
                                                        listOf(
                                                            Type.FACILITIES,
                                                            Type.TASKS
                                                        )
                                                    )
                                                // Inside this lambda, this is the anonymous
                                                // Observer, so the observer detaches itself before
                                                // the dialog is shown.
                                                data.removeObserver(this)
                                                showDialog(
                                                    alertDialogBuilder.build(),
                                                    "show_track_dialog"
                                                )
                                            }
                                        }
                                }
                            } else {
                                data.removeObserver(this)
                                showDialog(
                                    alertDialogBuilder.build(),
                                    "show_track_dialog"
                                )
                            }

                            // These removals and the refresh run right after the task load is
                            // started, before its callbacks complete.
                            intentData.remove("intent_action")
                            intentData.remove("ooi_id")

                            viewModel.refresh()
                        }
                    })
                }
            }
        }

        return super.handleIntentData(intentData)
    }

    /**
     * Manual sync entry point for the sync button and pull-to-refresh. Re-enables progress
     * snackbars first.
     */
    fun startSync() {
        RepositoryManager.instance(requireContext().applicationContext).getSyncLogger()
            .d(MyPageFragment::class.java.simpleName, "Sync triggered manually by the user")

        suppressSyncSnackbar = false

        if (!RepositoryManager.instance(requireContext())
                .get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA) &&
            !ConnectivityHelper.isWifiAvailable(requireContext())
        ) {
            // The Wi-Fi warning is only a notice shown 120 dp above the bottom; execution
            // continues to the storage check and may still start the sync.
            Toast.makeText(context, NavR.string.sync_error_need_wifi, Toast.LENGTH_LONG).apply {
                setGravity(
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                    0,
                    DisplayUtils.dp(requireContext(), 120f)
                )
                show()
            }
        }

        val context = requireContext()
        val dialogTracker = DialogTracker(context)
        val memoryTooLow = MemoryHelper.isLowStorage(requireContext())
        val syncLogger = RepositoryManager.instance(requireContext().applicationContext).syncLogger
        syncLogger.d(MyPageFragment::class.java.simpleName, "User has low storage: $memoryTooLow")
        // With low storage the dialog is shown once, as decided by the tracker. The sync then
        // starts only if the user confirms it in onDialogResult, so the pull-to-refresh spinner
        // stops here. Once the dialog has been shown, later low-storage syncs start directly.
        if (memoryTooLow && dialogTracker.shouldShow("memory_sync_dialog")) {
            dialogTracker.markShown("memory_sync_dialog")
            swipeRefreshLayout?.isRefreshing = false

            Analytics.trackLowStorage()

            showDialog(
                AlertDialogFragment
                    .builder()
                    .title(getString(NavR.string.android_insufficient_space))
                    .cancelable(true)
                    .cancelOnTouchOutside(true)
                    .positiveButton(getString(NavR.string.insufficient_space_confirm))
                    .build(),
                "memory_sync_dialog"
            )
        } else {
            // Storage is sufficient, so the tracker's mark for the low-storage dialog is cleared.
            if (!memoryTooLow) {
                dialogTracker.clear("memory_sync_dialog")
            }

            RepositoryManager.instance(getContext()).requestCommunitySync(SyncTrigger.USER)
        }
    }

    /**
     * Subscriptions start here, after onCreate and onCreateView have set up the view models,
     * formatter and view lists that every callback uses. Content stays hidden until the first user
     * emission.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoading(true)

        // monitor current user
        viewModel.user().observe(observerLifecycleOwner(), this)

        viewModel.forYouAnswer().observe(observerLifecycleOwner()) { answer ->
            notifyForYouAnswer(answer)
        }

        // Each emission that contains the confirm-email banner with a button URL opens that URL in
        // a web view. Every emission also rebinds all banner views with the full list.
        profileBannersViewModel.banners().observe(observerLifecycleOwner()) { banners: List<ProfileBanner> ->
            val confirmEmailBanner = banners.firstOrNull {
                it.name == getString(R.string.banner_name_needs_confirm_email)
            }
            confirmEmailBanner?.buttonUrl?.let { buttonUrl ->
                navigator().open(WebViewModuleFragment.create(buttonUrl, getString(NavR.string.myPage), true, false), null)
            }

            profileBanners?.forEach {
                it.bindBanners(
                    oax(),
                    OAGlide.with(this),
                    DateFormatterFactory.build(requireContext()),
                    banners
                )
            }
        }

        // monitor sync progress
        viewModel.syncStatus().observe(observerLifecycleOwner()) { status ->
            updateSyncUi(status)
        }
    }

    /**
     * The page view model is scoped to this fragment, and the banner view model to the activity,
     * so fragments in the same activity share banner data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[MyPageViewModel::class.java]
        profileBannersViewModel = ViewModelProvider(requireActivity())[ProfileBannersViewModel::class.java]
        formatter = DateFormatterFactory.build(requireContext())

        // The page view is tracked only when the fragment is shown standalone.
        if (!isEmbedded()) {
            Analytics.trackPage(Analytics.Page.MY_PAGE)
        }
    }

    /**
     * The view starts hidden behind a busy loading state, with pull-to-refresh and the user group
     * view disabled until onChanged and updateSyncUi enable them.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val viewBinder = ViewBinder.inflate(
            R.layout.fragment_my_page_module,
            inflater,
            container
        )
        binding = viewBinder

        toolbar = viewBinder.findViewById(R.id.toolbar)

        setupToolbar(toolbar)

        contentContainer = viewBinder.findViewById(R.id.content_container)

        loadingStateView = viewBinder.findViewById(R.id.loading_state)
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        // collect components and add listeners to interact with them
        swipeRefreshLayout = viewBinder.findViewById(R.id.swipe_refresh_layout)
        // A large trigger distance of 600 makes an accidental pull less likely to start a sync.
        swipeRefreshLayout?.setDistanceToTriggerSync(600)
        swipeRefreshLayout?.isEnabled = false
        swipeRefreshLayout?.setOnRefreshListener { startSync() }

        // Collected once per view creation, so listeners and bindings apply only to views in this
        // inflated tree.
        val viewLists = collectViews(viewBinder.root)

        myPageViews = viewLists.myPageViews
        myPageViews?.forEach { view ->
            view.setActionHandler(this)
        }

        profileBanners = viewLists.profileBanners
        profileBanners?.forEach { view ->
            view.setListener(this)
        }

        adMobViews = viewLists.admobViews

        userGroupView = viewBinder.findViewById(R.id.view_usergroup)
        userGroupView?.isEnabled = false

        syncButton = viewBinder.findViewById(R.id.button_synchronize)
        syncButton?.setOnClickListener { startSync() }

        contentContainer?.visibility = View.INVISIBLE

        setContentContainer(contentContainer)

        return viewBinder.root
    }

    /**
     * Drops the snackbar with the old view, so a recreated view gets a new one instead of an
     * update to a detached one.
     */
    override fun onDestroyView() {
        dismissSnackbar()

        super.onDestroyView()
    }

    /**
     * Only the settings item is handled here; all other items go to the base class.
     */
    override fun onToolbarItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId != R.id.item_settings) {
            return super.onToolbarItemClick(menuItem)
        }
        navigator().open(SettingsHostFragment.newInstance(), null)
        return true
    }

    override fun openUrl(url: String) {
        // Falls back to the in-app web view, signed in with the user's token, when the link is not
        // opened externally.
        if (!WebViewModuleFragment.openExternalLink(this, url)) {
            navigator().open(
                UrlModuleFragment.newInstance(url, getString(NavR.string.welcome), true), null)
        }
    }

    /**
     * Does nothing until onCreateView has found both the content container and the loading view.
     */
    private fun setLoading(progress: Boolean) {
        if (contentContainer == null || loadingStateView == null) {
            return
        }

        if (progress) {
            contentContainer?.visibility = View.INVISIBLE
            loadingStateView?.setState(LoadingStateView.State.BUSY)
        } else {
            contentContainer?.visibility = View.VISIBLE
            loadingStateView?.setState(LoadingStateView.State.IDLE)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): MyPageFragment {

            // The non-zero menu id makes onChanged inflate the page menu for signed-in users and
            // clear it on sign-out.
            return MyPageFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_toolbar_menu_id", R.menu.my_page_menu)
                    putInt("module_title_id", NavR.string.myPage)
                }
            }
        }
    }
}
