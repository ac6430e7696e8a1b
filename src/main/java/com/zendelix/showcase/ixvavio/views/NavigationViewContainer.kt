package com.zendelix.showcase.ixvavio.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.state.UiState
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.map.MapFragment
import kotlinx.coroutines.CoroutineScope
import mapview.MapUiConfig

/**
 * The route guidance panel of the track recorder (next instruction). It sits above the recorder's
 * control bar and keeps the map's buttons clear of itself.
 */
class NavigationViewContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val instruction = TextView(context)
    private var bottomPadding = 0

    init {
        addView(instruction)
    }

    /** Binds the panel to the screen's navigation controller and map for the screen's lifecycle. */
    fun initialize(navigationItemController: BaseModuleFragment.NavigationItemController?, mapView: MapFragment?, lifecycle: Lifecycle, scope: CoroutineScope) {
        visibility = if (navigationItemController == null) GONE else VISIBLE
        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                instruction.text = null
            }
        })
    }

    fun setBottomPadding(padding: Int) {
        bottomPadding = padding
        setPadding(paddingLeft, paddingTop, paddingRight, padding)
    }

    fun updateMapUiState(uiState: UiState, builder: MapUiConfig.Builder) {
        if (visibility == VISIBLE) builder.setBottomInset(builder.bottomInset() + height - bottomPadding)
    }
}
