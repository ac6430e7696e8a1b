/*
 * The controller puts four image buttons into a centred horizontal bar, adds the bar to the bottom
 * of the bound root view, and shows or hides the buttons from the recording state that the helper
 * reads. A lifecycle observer keeps a preference listener registered only between start and stop,
 * and each change re-runs update(). A coroutine collects the stats types from the bottom sheet
 * view model while the lifecycle is started. Both that flow and updateStats feed showStats, so the
 * stats row is rebuilt whenever the types or the recorded data change. Changes to the bar's height
 * go to the callback, and updateMapUiState adds the bar's height to the map's bottom inset.
 */
package com.zendelix.showcase.ixvavio

import com.zendelix.showcase.MainActivity
import android.app.Application
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import app.categories.CategoryLoader
import app.ixvavio.IxvaVioBottomSheetViewModel
import app.binding.ViewBinder
import app.state.UiState
import com.zendelix.alpeadriatrail.R
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mapview.MapUiConfig
import recording.RecordingStatus

/**
 * The track recorder's control bar (record, pause, stop, more) at the bottom of the screen. It
 * shows the buttons that fit the recording state and reports taps to the [Callback].
 */
class IxvaVioViewController(
    viewBinding: ViewBinder,
    private val fragment: Fragment,
    lifecycle: Lifecycle,
    scope: CoroutineScope,
    private val callback: Callback,
) {
    interface Callback {
        fun stopClicked()
        fun pauseClicked()
        fun showNavigationActionButtons(): Boolean
        fun recordButtonClicked(trackingCategory: CategoryTree?)
        fun showOverflowMenu()
        fun elevationContainerHeightChanged(height: Int)
        fun showStatsSettings()
    }

    private val context = fragment.requireContext()
    private val helper = IxvaVioHelper(context)
    /**
     * The record tap passes the category that MainActivity's selected category flow holds at tap
     * time, which may be null.
     */
    private val record = button(android.R.drawable.ic_media_play) { callback.recordButtonClicked(MainActivity.selectedCategoryFlow().value) }
    private val pause = button(android.R.drawable.ic_media_pause) { callback.pauseClicked() }
    private val stop = button(android.R.drawable.ic_menu_close_clear_cancel) { callback.stopClicked() }
    private val more = button(android.R.drawable.ic_menu_more) { callback.showOverflowMenu() }
    private val bar = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        listOf(record, pause, stop, more).forEach { addView(it) }
        // The callback runs only when the height (bottom minus top) changes, e.g. from 0 to 120
        // px; a move that keeps the height is ignored.
        addOnLayoutChangeListener { v, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (bottom - top != oldBottom - oldTop) callback.elevationContainerHeightChanged(v.height)
        }
    }
    /**
     * The listener ignores which key changed and reads the whole recording state again.
     */
    private val stateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> update() }
    private val statsView = viewBinding.findView<LinearLayout>(R.id.track_stats)
    private val statsViewModel = ViewModelProvider(fragment)[IxvaVioBottomSheetViewModel::class.java]
    private var statsTypes: List<TrackStatsType> = emptyList()
    private var statsData: DataCollectorBundle? = null

    /**
     * The bar is added only when the root is a ViewGroup; the bottom gravity takes effect in a
     * FrameLayout parent.
     */
    init {
        (viewBinding.root() as? ViewGroup)?.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                IxvaVioHelper.registerListener(context, stateListener)
                // The state may have changed while the listener was unregistered, so the buttons
                // are synced right after registering.
                update()
            }

            override fun onStop(owner: LifecycleOwner) = IxvaVioHelper.unregisterListener(context, stateListener)
        })
        // Loading the track categories hands them to IxvaVio, whose category the stats follow.
        CategoryLoader(context.applicationContext as Application, CategoryLoader.Type.TRACK_TREE)
            .observe(fragment) { statsViewModel.trackRootCategory = it }
        scope.launch {
            // repeatOnLifecycle cancels the collection when the lifecycle drops below STARTED and
            // restarts it on every start.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                statsViewModel.getTrackStats(context).collect { statsTypes = it; showStats() }
            }
        }
        statsView.setOnClickListener { callback.showStatsSettings() }
    }

    /** Shows the stats of the recorded [data]. */
    fun updateStats(data: DataCollectorBundle?) {
        statsData = data
        showStats()
    }

    private fun showStats() {
        // The row is cleared first, so repeated calls replace the cells instead of adding more.
        statsView.removeAllViews()
        // Only the first collapsedItemCount types are shown, or all of them when the list is
        // shorter. Width 0 with weight 1 makes the cells share the row equally, e.g. three cells
        // take a third each.
        statsTypes.take(statsViewModel.collapsedItemCount).forEach { type ->
            statsView.addView(TextView(context).apply {
                // Before any data arrives statsData is null, so formatValue gives a dash under
                // each title.
                text = TrackStatsHelper.getTitle(type, context) + "\n" + TrackStatsHelper.formatValue(type, statsData)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun button(icon: Int, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        setOnClickListener { onClick() }
    }

    /** Nothing is recorded. */
    fun isIdle(): Boolean = helper.getRecordingState() == RecordingStatus.State.STOPPED

    private fun update() {
        val state = helper.getRecordingState()
        // STARTED shows pause and stop; STOPPED shows only record; any other state shows record
        // and stop.
        record.visibility = if (state == RecordingStatus.State.STARTED) View.GONE else View.VISIBLE
        pause.visibility = if (state == RecordingStatus.State.STARTED) View.VISIBLE else View.GONE
        stop.visibility = if (state == RecordingStatus.State.STOPPED) View.GONE else View.VISIBLE
    }

    /** The map keeps its buttons above the control bar. */
    fun updateMapUiState(uiState: UiState, builder: MapUiConfig.Builder) {
        // The bar's height is added to the inset already in the builder, so other panels' insets
        // stack; before the first layout the height is 0.
        builder.setBottomInset(builder.bottomInset() + bar.height)
    }
}
