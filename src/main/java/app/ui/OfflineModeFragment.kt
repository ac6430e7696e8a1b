/*
 * Builds the offline mode screen: two switches saved through OfflineSettings, a button that starts
 * the save-offline flow, and two collapsible sections that list offline maps and offline content.
 * The offline switch and the button both go through withMapInteractionPro and
 * DialogUtils.checkProAccess. The access result then decides whether a setting is stored or the
 * flow starts, whether sign-in is requested, or whether a log entry is written. A
 * download-progress receiver built in onCreate is registered in onResume and unregistered in
 * onPause. While it is registered, progress broadcasts show one indefinite snackbar, and cancel,
 * fail or success dismiss it.
 */
package app.ui

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import com.zendelix.navigation.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.Intents
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SnackbarUtils
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineContent
import com.zendelix.showcase.offline.SaveOfflineService

import account.AccountState

import app.binding.ViewBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import checks.FragmentChecks

import app.dialog.DialogUtils

import lists.OoiListFragment
import lists.SectionFragment

import com.zendelix.sdk.logging.Logger

import app.offline.DownloadProgressReceiver
import offline.OfflineSettings

import signin.SignInRequest

import text.StringFormatter

import app.navigation.FragmentUtils

import views.EmptyState

/**
 * Offline mode module
 */
class OfflineModeFragment : ModuleFragment(), SectionFragment.Listener, OoiListFragment.Listener {

    /**
     * Starts hidden and is shown only after checkProAccess reports back, through
     * applyNewMapButtonVisibility.
     */
    private var newOfflineMapButton: Button? = null
    /**
     * Only one progress snackbar is kept: showSaveProgressSnackbar reuses it while it is shown,
     * and the receiver callbacks and onResume dismiss it.
     */
    private var progressSnackbar: Snackbar? = null

    /**
     * Both lateinit fields are set in onCreate, so onCreateView, onResume and onPause depend on
     * onCreate having run first.
     */
    private lateinit var offlineSettings: OfflineSettings
    private lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * These view references are filled in onCreateView and may be null if an id is missing from
     * the layout, so every use is null-safe.
     */
    private var rectangleHintView: TextView? = null
    private var offlineModeSwitch: MaterialSwitch? = null
    private var rectangleModeSwitch: MaterialSwitch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        offlineSettings = OfflineSettings(requireContext())

        // Each final download state dismisses the snackbar; progress calls
        // showSaveProgressSnackbar, which does nothing while a snackbar is already shown, so
        // repeated broadcasts do not stack.
        broadcastReceiver = object : DownloadProgressReceiver() {

            override fun onDownloadCancel(downloadState: DownloadState) {
                progressSnackbar?.dismiss()
            }

            override fun onDownloadFail(downloadState: DownloadState) {
                progressSnackbar?.dismiss()
            }

            override fun onDownloadSuccess(downloadState: DownloadState) {
                progressSnackbar?.dismiss()
            }

            override fun onDownloadProgress(downloadState: DownloadState) {
                showSaveProgressSnackbar()
            }
        }

        // The screen is tracked only when anonymousFlagSet returns false.
        if (!anonymousFlagSet()) {
            Analytics.track(Analytics.Screen.OFFLINE_MODE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(com.zendelix.alpeadriatrail.R.layout.fragment_offline_mode_module, inflater, container)

        val toolbar = binder.findViewById<Toolbar>(com.zendelix.alpeadriatrail.R.id.toolbar)
        setupToolbar(toolbar)

        // The pro icon is added only when destination_app__enabled is false and the toolbar was
        // found.
        if (!resources.getBoolean(R.bool.destination_app__enabled) && toolbar != null) {
            // Add the pro icon to the app bar
            val iconView = ImageView(toolbar.context).apply {
                setImageResource(com.zendelix.alpeadriatrail.R.drawable.ic_pro_app_bar_24dp)
            }
            toolbar.addView(iconView)
        }

        rectangleHintView = binder.findViewById<TextView>(com.zendelix.alpeadriatrail.R.id.offline_map_rectangle_hint)

        offlineModeSwitch = binder.findViewById<MaterialSwitch>(com.zendelix.alpeadriatrail.R.id.offline_mode_active)
        // The saved state is applied before the listeners are attached, so restoring it does not
        // trigger the toggle handlers or the access check.
        offlineModeSwitch?.isChecked = offlineSettings.isOfflineModeActive()

        rectangleModeSwitch = binder.findViewById<MaterialSwitch>(com.zendelix.alpeadriatrail.R.id.offline_mode_rectangle_active)
        // The rectangle switch is shown only while offline mode is on.
        rectangleModeSwitch?.visibility = if (offlineModeSwitch?.isChecked == true) View.VISIBLE else View.GONE
        rectangleModeSwitch?.isChecked = offlineSettings.isRectangleModeActive()
        rectangleModeSwitch?.setOnCheckedChangeListener { _, isChecked ->
            handleRectangleToggle(rectangleModeSwitch, isChecked)
        }

        // The hint needs both switches on; if either is off, it is gone.
        rectangleHintView?.visibility = if (rectangleModeSwitch?.isChecked == true && offlineModeSwitch?.isChecked == true) View.VISIBLE else View.GONE

        offlineModeSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Visibility follows the switch at once, before the access check finishes; a
                // switch reset below hides them again.
                rectangleModeSwitch?.visibility = if (isChecked) View.VISIBLE else View.GONE
                if (rectangleHintView != null) rectangleHintView?.visibility = if (rectangleModeSwitch?.isChecked == true && isChecked) View.VISIBLE else View.GONE

                // Access is granted if the user is pro, if the map has an offline license, or if
                // destination_app__enabled and offline__enabled are both true, since && binds
                // tighter than ||. For example, not pro, no license, destination true and offline
                // false gives false.
                withMapInteractionPro { mapInteraction ->
                    DialogUtils.checkProAccess(this@OfflineModeFragment) { isPro ->
                        val allowedToDownload = isPro || mapInteraction.hasOfflineLicense() || resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled)

                        if (allowedToDownload) {
                            // store the new mode
                            offlineSettings.setOfflineModeActive(isChecked)
                        } else if (AccountState.isSignedOut(requireContext())) {
                            // request sign in and switch back off without notifying this listener
                            FragmentUtils.requestSignIn(this@OfflineModeFragment, SignInRequest.ForFeature(FragmentUtils.Feature.SAVE_OFFLINE))
                            // The listener is detached while the switch is reset, so setting
                            // isChecked to false does not re-enter onCheckedChanged and run the
                            // access check again; it is reattached afterwards.
                            offlineModeSwitch?.setOnCheckedChangeListener(null)
                            offlineModeSwitch?.isChecked = false
                            rectangleModeSwitch?.visibility = View.GONE
                            rectangleHintView?.visibility = View.GONE
                            offlineModeSwitch?.setOnCheckedChangeListener(this)
                        } else {
                            Logger.log(this.javaClass.name, "Users should not have the UI option to download items, please check this!")
                        }

                    }
                }
            }
        })

        newOfflineMapButton = binder.findViewById<Button>(com.zendelix.alpeadriatrail.R.id.button_new_offline_map)
        // Hidden until the asynchronous access check below decides.
        newOfflineMapButton?.visibility = View.GONE

        withMapInteractionPro { mapInteraction ->
            updateNewMapButton(mapInteraction)
        }

        newOfflineMapButton?.setOnClickListener { view ->
            onNewMapButtonClicked(view)
        }

        if (FragmentChecks.isUsable(this)) {
            // Sections are added only when the container is still empty, so if the child fragment
            // manager already holds a fragment there, recreating the view adds no duplicates.
            if (childFragmentManager.findFragmentById(com.zendelix.alpeadriatrail.R.id.fragment_container) == null) {
                val offlineMapsEmptyState = EmptyState
                        .builder()
                        .image(com.zendelix.alpeadriatrail.R.drawable.tours_empty)
                        .message(getString(R.string.message_no_offline_maps_yet))
                        .build()

                // The two list builders differ only in their offlineItems flags and their empty
                // state.
                val offlineMapListFragment = OoiListFragment.builder()
                        .embedded()
                        .swipeRefreshEnabled(false)
                        .showsFilter(false)
                        .offlineItems(false, true, 2500)
                        .limit(3)
                        .emptyState(offlineMapsEmptyState)

                val offlineMapsFragment = SectionFragment.builder()
                        .title(getString(R.string.offline_maps))
                        .icon(com.zendelix.alpeadriatrail.R.drawable.ic_map)
                        .showsHeader(true)
                        .showsMoreButton(true)
                        .collapsible(true)
                        .content(offlineMapListFragment)
                        .build()

                val offlineToursEmptyState = EmptyState
                        .builder()
                        .image(com.zendelix.alpeadriatrail.R.drawable.tours_empty)
                        .message(getString(R.string.tours_no_content))
                        .build()

                val offlineContentListFragment = OoiListFragment.builder()
                        .embedded()
                        .swipeRefreshEnabled(false)
                        .showsFilter(false)
                        .offlineItems(true, false, 2500)
                        .limit(3)
                        .emptyState(offlineToursEmptyState)

                val offlineContentFragment = SectionFragment.builder()
                        .title(getString(R.string.offline_content))
                        .icon(com.zendelix.alpeadriatrail.R.drawable.ic_offline)
                        .showsHeader(true)
                        .showsMoreButton(true)
                        .collapsible(true)
                        .content(offlineContentListFragment)
                        .build()

                // Both sections go into the same container in one transaction, maps first; their
                // tags are the keys matched in onShowMoreClicked.
                childFragmentManager.beginTransaction()
                        .add(com.zendelix.alpeadriatrail.R.id.fragment_container, offlineMapsFragment, "offline_maps_fragment")
                        .add(com.zendelix.alpeadriatrail.R.id.fragment_container, offlineContentFragment, "offline_content_fragment")
                        .commit()
            }
        }

        setContentContainer(binder.findViewById<View>(com.zendelix.alpeadriatrail.R.id.fragment_container))

        return binder.getRoot()
    }

    /**
     * The hint follows the rectangle switch alone here, because the rectangle switch can only be
     * toggled while it is visible, that is, while offline mode is on.
     */
    private fun handleRectangleToggle(rectangleModeSwitch: MaterialSwitch?, isChecked: Boolean) {
        offlineSettings.setRectangleModeActive(isChecked)
        rectangleHintView?.visibility = if (isChecked) View.VISIBLE else View.GONE
    }

    private fun updateNewMapButton(mapInteraction: MapBoxFragment.MapInteraction) {
        // The visibility is applied in the checkProAccess callback, not at once.
        DialogUtils.checkProAccess(this) { isPro ->
            this@OfflineModeFragment.applyNewMapButtonVisibility(isPro)
        }
    }

    /**
     * The button is visible for pro users; otherwise it is visible for signed-out users, or when
     * destination_app__enabled and offline__enabled are both true. For example, a user who is not
     * pro, is signed in, and has destination true with offline false sees no button.
     */
    private fun applyNewMapButtonVisibility(isPro: Boolean) {
        // The button is null before onCreateView has run or if its id is missing, and then nothing
        // is changed.
        if (newOfflineMapButton == null) {
            return
        }

        val visible = if (isPro) {
            true
        } else {
            AccountState.isSignedOut(requireContext())
                    || resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled)
        }

        newOfflineMapButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onNewMapButtonClicked(view: View) {
        // Click path: withMapInteractionPro, then startNewMapFlow, then checkProAccess, then
        // handleNewMapFlowInternal.
        withMapInteractionPro(this::startNewMapFlow)
    }

    /**
     * Starts the save offline map flow.
     */
    private fun startNewMapFlow(mapInteraction: MapBoxFragment.MapInteraction) {
        DialogUtils.checkProAccess(this) { isPro ->
            this@OfflineModeFragment.handleNewMapFlowInternal(mapInteraction, isPro)
        }
    }

    private fun handleNewMapFlowInternal(mapInteraction: MapBoxFragment.MapInteraction, isPro: Boolean) {
        // This is the same access rule the offline switch uses, so both controls agree on who may
        // save.
        val saveAreaAllowed = isPro
                || mapInteraction.hasOfflineLicense()
                || resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled)

        if (saveAreaAllowed) {
            // Even with access, the flow stops with a toast when the map is not downloadable and
            // there is no offline license; a license alone lets a non-downloadable map pass.
            if (!mapInteraction.isMapDownloadable() && !mapInteraction.hasOfflineLicense()) {
                val message = requireContext().getString(R.string.map_download_aerial_not_available)
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                return
            }

            // prepareForNavigation runs before the save-offline activity is started.
            prepareForNavigation()
            val intent = Intents.saveOfflineIntent(requireContext())
            startActivity(intent)
        } else if (AccountState.isSignedOut(requireContext())) {
            // request sign in
            FragmentUtils.requestSignIn(this@OfflineModeFragment, SignInRequest.ForFeature(FragmentUtils.Feature.SAVE_OFFLINE))
        } else {
            // the UI should not offer downloading in this state
            Logger.log(this@OfflineModeFragment.javaClass.name, "Users should not have the UI option to download items, please check this!")
        }
    }

    // Shows the save offline in progress snackbar unless it is already shown
    private fun showSaveProgressSnackbar() {
        // If the fragment has no view, no snackbar can be anchored, so the call returns.
        val view = view ?: return

        if (progressSnackbar?.isShown == true) {
            return
        }

        // LENGTH_INDEFINITE keeps the snackbar up until the receiver or onResume dismisses it; its
        // action opens the progress details.
        progressSnackbar = Snackbar
                .make(view, StringFormatter.from(requireContext(), R.string.map_save_offline_in_progress).format(), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.details) { view -> openSaveProgressDetails(view) }
        SnackbarUtils.style(progressSnackbar, R.color.oa_white, R.color.oa_white)

        progressSnackbar?.show()
    }

    override fun onOoiClicked(fragment: OoiListFragment, snippet: OoiSnippet) {
        FragmentUtils.openOoi(fragment, snippet)
    }

    /** Deletes a content saved offline, with its files. */
    override fun onOoiLongClicked(fragment: OoiListFragment, snippet: OoiSnippet) {
        // The background block uses the application context, not the fragment's context.
        val context = requireContext().applicationContext
        val offline = RepositoryManager.instance(context).offlineContents
        // Once the block finishes, the list reloads only if its fragment is still added.
        BaseRequest.of {
            // Entries match when their JSON id equals the snippet id, so entries without JSON or
            // without an id are skipped; each match is loaded by localId and deleted only if the
            // load returns an object.
            offline.syncEngine.entries().filter { it.json?.path("id")?.asText() == snippet.id }
                .forEach { entry -> offline.loadBlocking(entry.localId)?.let { offline.deleteBlocking(it) } }
            // The folder named after the snippet id under offline in filesDir is removed as well;
            // if the folder does not exist, no error is raised.
            java.io.File(context.filesDir, "offline/${snippet.id}").deleteRecursively()
        }.async { if (fragment.isAdded) fragment.reload() }
    }

    // Opens the save/download progress view
    private fun openSaveProgressDetails(view: View) {
        val intent = Intents.offlineProgressIntent(requireContext())
        startActivity(intent)
    }

    override fun onPause() {
        super.onPause()

        // This undoes the registration made in onResume, so progress broadcasts are handled only
        // while the fragment is resumed.
        LocalBroadcastManager
                .getInstance(requireContext())
                .unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()

        LocalBroadcastManager
                .getInstance(requireContext())
                .registerReceiver(broadcastReceiver, DownloadProgressReceiver.createIntentFilter())

        // If a save is still running, the service is started again with broadcast_progress set to
        // true. If not, any leftover snackbar from before the pause is dismissed.
        if (SaveOfflineService.isRunning()) {
            val intent = Intent(requireContext(), SaveOfflineService::class.java)
                    .putExtra("broadcast_progress", true)
            requireContext().startService(intent)
        } else {
            progressSnackbar?.dismiss()
        }
    }

    override fun onShowMoreClicked(fragment: SectionFragment) {
        // The tags are the ones given in the transaction in onCreateView; any other tag is
        // ignored.
        when (fragment.tag) {
            "offline_content_fragment" -> moduleNavigator().showModule(OfflineItemsFragment.newInstance(requireContext(), OfflineContent.Type.OOI), null)
            "offline_maps_fragment" -> moduleNavigator().showModule(OfflineItemsFragment.newInstance(requireContext(), OfflineContent.Type.MAP), null)
        }
    }

    /**
     * Title clicks are ignored.
     */
    override fun onTitleClicked(fragment: SectionFragment) = Unit

    companion object Factory {

        @JvmStatic
        fun create(): OfflineModeFragment {
            // The only argument is module_title_id, set to the offline mode string.
            val args = Bundle().apply {
                putInt("module_title_id", R.string.offline_mode)
            }

            return OfflineModeFragment().apply {
                arguments = args
            }
        }
    }
}
