package com.zendelix.showcase.ixvavio

import com.zendelix.showcase.MainActivity
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.binding.ViewBinder
import app.state.UiState
import com.zendelix.sdk.objects.category.CategoryTree
import kotlinx.coroutines.CoroutineScope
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
    }

    private val context = fragment.requireContext()
    private val helper = IxvaVioHelper(context)
    private val record = button(android.R.drawable.ic_media_play) { callback.recordButtonClicked(MainActivity.selectedCategoryFlow().value) }
    private val pause = button(android.R.drawable.ic_media_pause) { callback.pauseClicked() }
    private val stop = button(android.R.drawable.ic_menu_close_clear_cancel) { callback.stopClicked() }
    private val more = button(android.R.drawable.ic_menu_more) { callback.showOverflowMenu() }
    private val bar = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        listOf(record, pause, stop, more).forEach { addView(it) }
        addOnLayoutChangeListener { v, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (bottom - top != oldBottom - oldTop) callback.elevationContainerHeightChanged(v.height)
        }
    }
    private val stateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> update() }

    init {
        (viewBinding.root() as? ViewGroup)?.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                IxvaVioHelper.registerListener(context, stateListener)
                update()
            }

            override fun onStop(owner: LifecycleOwner) = IxvaVioHelper.unregisterListener(context, stateListener)
        })
    }

    private fun button(icon: Int, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        setOnClickListener { onClick() }
    }

    /** Nothing is recorded. */
    fun isIdle(): Boolean = helper.getRecordingState() == RecordingStatus.State.STOPPED

    private fun update() {
        val state = helper.getRecordingState()
        record.visibility = if (state == RecordingStatus.State.STARTED) View.GONE else View.VISIBLE
        pause.visibility = if (state == RecordingStatus.State.STARTED) View.VISIBLE else View.GONE
        stop.visibility = if (state == RecordingStatus.State.STOPPED) View.GONE else View.VISIBLE
    }

    /** The map keeps its buttons above the control bar. */
    fun updateMapUiState(uiState: UiState, builder: MapUiConfig.Builder) {
        builder.setBottomInset(builder.bottomInset() + bar.height)
    }
}
