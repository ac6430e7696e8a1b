/*
 * Shows a switch that turns an audio guide on and off, and a list of audio contents near the last
 * known location from which the user can pick one to play. Between onStart and onStop the fragment
 * binds to AudioGuideService and registers itself as its listener, so onActiveChanged keeps the
 * switch in step with the service. Toggling the switch runs setAudioGuideEnabled. That method
 * sends start or stop commands to the service, and a start goes ahead only when location
 * permission is granted and AudioGuideHelper.canUseLocation passes. Nearby ids go from the backend
 * into the view model, and its LiveData rebuilds the child list on each change. An item clicked
 * while nothing plays waits in pendingDetailed until the guide reports active.
 */
package app.ui

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.framework.BaseModuleFragment
import audioguide.AudioGuideHelper
import app.binding.ViewBinder
import alert.AlertDialogFragment
import app.emptystate.EmptyStateBuilder
import extensions.toCoordinates
import app.navigation.FragmentUtils
import app.util.toApiLocation
import gd.LocationHelper
import com.zendelix.sdk.logging.Logger
import nearby.NearbySnippetsFragment
import offline.OfflineMode
import app.permission.PermissionHelper
import presenter.ContentPresenter
import androidx.media3.common.MediaItem
import region.RegionChecker
import app.snippet.SnippetListFragment
import viewmodel.AudioGuideViewModel
import com.zendelix.alpeadriatrail.R as AppR

/**
 * Fragment handling audio guides.
 *
 * The audio logic itself is handled by [AudioGuideService].
 */
class AudioGuideFragment : BaseModuleFragment(),
    CompoundButton.OnCheckedChangeListener,
    AudioGuidePlayer.Listener,
    NearbySnippetsFragment.Listener,
    SnippetListFragment.OoiListListener,
    AlertDialogFragment.ConfirmDialogListener {

    /**
     * Created in onCreate and observed in onActivityCreated, so it is always set before any nearby
     * list is shown.
     */
    lateinit var viewModel: AudioGuideViewModel

    /**
     * Changing isChecked in code also reaches onCheckedChanged, which is why setAudioGuideEnabled
     * first compares the request with the service's running state.
     */
    var audioGuideSwitch: MaterialSwitch? = null

    var currentTitleView: TextView? = null

    /**
     * Used for both bind and unbind; the binder is cast to AudioGuideService.Binder, which only
     * holds for a service in this process that returns that binder type.
     */
    val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as AudioGuideService.Binder
            audioGuideService = binder.getService()
            audioGuideService?.addListener(this@AudioGuideFragment)
        }

        // Android calls this only when the service's process ends unexpectedly, not on a normal
        // unbind, so unbindAudioService removes the listener itself.
        override fun onServiceDisconnected(className: ComponentName) {
            audioGuideService?.removeListener(this@AudioGuideFragment)
            audioGuideService = null
        }
    }

    /**
     * Non-null only while bound: it stays null from bindService until onServiceConnected and again
     * after unbind, so every use goes through a safe call.
     */
    var audioGuideService: AudioGuideService? = null
    /**
     * Shared player from AudioGuidePlayer.getInstance, used to play or enqueue clicked items.
     */
    var player: AudioGuidePlayer? = null

    // CONTENT ////////////////////////////////////////////////////////////////

    /** Holds the content views */
    var contentLayout: ConstraintLayout? = null

    /**
     * Built only when the layout contains the content view, in REMOTE_ONLY mode.
     */
    var contentPresenter: ContentPresenter? = null

    /**
     * Binding is asynchronous, and BIND_AUTO_CREATE creates the service if it is not running yet;
     * nothing happens when the fragment is detached.
     */
    fun bindAudioService() {
        activity?.let { activity ->
            val serviceIntent = Intent(activity, AudioGuideService::class.java)
            activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Paired with bindAudioService through onStart/onStop, so binds and unbinds stay balanced.
     */
    fun unbindAudioService() {
        activity?.let { activity ->
            activity.unbindService(serviceConnection)
            audioGuideService?.removeListener(this)
            audioGuideService = null
        }
    }

    /** Shows the list of nearby items */
    fun showNearbyItems(ids: List<String>?) {
        // The region placeholder needs a non-empty-checked, non-null list: ids = [] with a known
        // location outside the region gives the not-in-region text, while null ids, a non-empty
        // list or no location give the generic empty message.
        val context = requireContext()

        // Only check the project region if the list is empty
        val showNotInRegionPlaceholder = ids?.isEmpty() == true && LocationHelper
            .getLastKnownLocation(context)
            ?.let { !RegionChecker.isInProjectRegion(context, it.toCoordinates()) } ?: false

        val emptyStateText = requireContext().getString(
            if (showNotInRegionPlaceholder) {
                R.string.alert_not_in_project_region
            } else {
                R.string.audio_guide_nearby_empty_message
            }
        )

        val emptyState = EmptyStateBuilder.builder()
            .setIcon(AppR.drawable.lists_empty)
            .setTitle(requireContext().getString(R.string.nothing_found_title))
            .setMessage(emptyStateText)
            .build()

        // A new child fragment is built on every emission, with this fragment as its click
        // listener.
        val nearbyFragment: NearbySnippetsFragment = NearbySnippetsFragment
            .Builder()
            .setIds(ids)
            .setEmptyState(emptyState)
            .build()
            .apply {
                setListener(this@AudioGuideFragment)
            }
        // commitNow swaps the child synchronously under a fixed tag, so the previous list is
        // replaced rather than stacked.
        childFragmentManager.beginTransaction()
            .replace(AppR.id.fragment_container, nearbyFragment, "item_snippets_nearby_fragment")
            .commitNow()
    }

    fun startAudioService() {
        // Returns early when detached, because requireActivity below would throw.
        activity ?: return

        Logger.log("service started by user")

        val intent = Intent(requireActivity(), AudioGuideService::class.java)
        intent.action = "action_audio_guide_start"
        // ContextCompat uses startForegroundService where the platform requires it and plain
        // startService on older versions; the action tells the service what to do.
        ContextCompat.startForegroundService(requireActivity(), intent)
    }

    fun setAudioGuideEnabled(enabled: Boolean) {
        activity ?: return

        // Returns when the service already matches, for example after onActiveChanged set the
        // switch; while unbound, null never equals a Boolean, so the request always proceeds.
        if (audioGuideService?.isRunning == enabled) {
            return
        }

        if (enabled.not()) {
            Logger.log("service stopped by user")

            val intent = Intent(requireActivity(), AudioGuideService::class.java)
            // Stopping is sent to the same service as a command, told apart from starting only by
            // its action.
            intent.action = "action_audio_guide_stop"
            ContextCompat.startForegroundService(requireActivity(), intent)
        } else {
            // Thanks to the short-circuit, canUseLocation is only checked once the permission call
            // returns true; if a permission dialog was opened instead, onRequestPermissionsResult
            // retries the start later.
            val canUseLocation =
                PermissionHelper.requestLocationPermission(this) && AudioGuideHelper.canUseLocation(
                    this
                )

            if (canUseLocation) {
                startAudioService()
            } else {
                // Resetting the switch fires onCheckedChanged(false) in turn.
                audioGuideSwitch?.isChecked = false
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to lifecycleOwner(), so updates stop with that owner; loadNearbyItems then starts
        // the first load.
        viewModel.nearbyItems.observe(
            lifecycleOwner(),
            Observer { showNearbyItems(it) })
        loadNearbyItems()
    }

    /** Asks the backend for the audio contents around the last known position (none without one). */
    fun loadNearbyItems() {
        // Without a last known location the list is set empty at once, which shows the generic
        // empty message.
        val location = LocationHelper.getLastKnownLocation(context) ?: return viewModel.setNearbyItems(emptyList())
        // Asks for ids within NEARBY_RADIUS_METERS; the callback may arrive after the fragment was
        // removed, so it only updates the view model while isAdded.
        oax().contents().loadNearbyAudioIds(location.toApiLocation(), NEARBY_RADIUS_METERS).async { ids ->
            if (isAdded) viewModel.setNearbyItems(ids)
        }
    }

    // LIFECYCLE AND ACTIVITY /////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get view model
        viewModel = ViewModelProvider(this).get(AudioGuideViewModel::class.java)

        // Get player instance
        player = AudioGuidePlayer.getInstance(requireContext())

        // The screen is tracked only when the fragment is not embedded in another screen.
        if (isEmbedded().not()) {
            Analytics.trackScreen(Analytics.Screen.AUDIO_GUIDE)
        }
    }

    override fun onStart() {
        super.onStart()

        bindAudioService()
    }

    override fun onStop() {
        // Unbinding happens before super.onStop, while the activity is still available.
        unbindAudioService()

        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Analytics.trackFragment(null, this)

        val binder = ViewBinder.inflate(
            AppR.layout.fragment_audio_guide,
            inflater,
            container
        )

        val toolbar: Toolbar = binder.findViewById(AppR.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.audio_guide)

        audioGuideSwitch = binder.findViewById(AppR.id.offline_mode_active)
        // The initial state is set before the listener is attached, so it does not call
        // setAudioGuideEnabled.
        audioGuideSwitch?.let { it.isChecked = OfflineMode(requireContext()).isEnabled }
        audioGuideSwitch?.setOnCheckedChangeListener(this)
        currentTitleView = binder.findViewById(AppR.id.current_playing_title)

        contentLayout = binder.findViewById(AppR.id.audio_guide_content)
        contentLayout?.let { layout ->
            contentPresenter = ContentPresenter(
                requireContext(),
                layout,
                mode = ContentPresenter.Mode.REMOTE_ONLY
            )
        }

        // fragment_container is the view that showNearbyItems fills with the list.
        registerContentView(binder.findViewById(AppR.id.fragment_container))

        return binder.root
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // The callback gets whether location permission was granted and continues in
        // onLocationPermissionResult.
        PermissionHelper.onLocationPermissionResult(
            requireContext(),
            requestCode,
            permissions,
            grantResults,
            view,
            AppR.drawable.ic_suggest_pin,
            R.string.dialog_enableLocation
        ) { hasPermission: Boolean ->
            onLocationPermissionResult(hasPermission)
        }
    }

    private fun onLocationPermissionResult(hasPermission: Boolean) {
        // Repeats the enable branch of setAudioGuideEnabled once the permission answer arrives:
        // start when possible, otherwise uncheck the switch.
        val canUseLocation = hasPermission && AudioGuideHelper.canUseLocation(this)
        if (canUseLocation) {
            startAudioService()
        } else {
            audioGuideSwitch?.isChecked = false
        }
    }

    override fun onConfirmDialogResult(fragment: AlertDialogFragment, which: Int) {
        AudioGuideHelper.onDialogButtonClicked(fragment, which)
    }

    // UI ///////////////////////////////////////////////////////////////////////////////////////////

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Runs for user taps and for changes made in code alike.
        setAudioGuideEnabled(isChecked)
    }

    override fun onActiveChanged(active: Boolean) {
        // Immediately update the check button
        audioGuideSwitch?.isChecked = active

        if (active) {
            Analytics.trackAudioGuideStarted()
        } else {
            Analytics.trackAudioGuideStopped()
        }

        // Play the item that was picked before the audio guide was running, once it runs
        pendingDetailed?.takeIf { active }?.let { detailed ->
            player?.play(detailed)
            pendingDetailed = null
        }
    }

    override fun onMediaItemChanged(mediaItem: MediaItem, ooiDetailed: OoiDetailed) {
        // no-op
    }

    override fun onPausedChanged(paused: Boolean) {
        // no-op
    }

    // Clicked on an item from the nearby list: enqueue it while playing, else start the audio guide with it

    override fun onItemClick(fragment: NearbySnippetsFragment, item: OoiDetailed) {
        // When the guide cannot start, for example because location is refused, the item stays
        // pending until the guide becomes active.
        if (player?.isPlaying == true) {
            player?.enqueue(item)
        } else {
            pendingDetailed = item
            setAudioGuideEnabled(true)
        }
    }

    /**
     * Set by onItemClick and read by onActiveChanged; a second click before activation replaces
     * the first item.
     */
    var pendingDetailed: OoiDetailed? = null

    override fun onSnippetClick(
        fragment: SnippetListFragment,
        item: OoiSnippet,
    ) {
        FragmentUtils.openSnippet(fragment, item)
    }

    companion object {
        /** How far around the user audio contents count as nearby. */
        private const val NEARBY_RADIUS_METERS = 5000

        @JvmStatic
        fun create(): AudioGuideFragment {
            return AudioGuideFragment()
        }
    }
}
