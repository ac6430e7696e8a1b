package com.zendelix.showcase.map.legend

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.objects.project.map.BaseMapOverlay

/**
 * The legend over the map: one row per overlay that has a legend. Expanded it shows all rows,
 * dense only the first one, hidden none; a tap asks the listener for the full legend.
 */
class MapLegendView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class ViewingMode { EXPANDED, DENSE, HIDE }

    interface LegendListener {
        fun onLegendRequested()
    }

    private val content = LinearLayout(context).apply { orientation = VERTICAL }
    private var listener: LegendListener? = null
    private var legends: List<BaseMapOverlay> = emptyList()
    private var viewingMode = ViewingMode.EXPANDED
    private var legendModeChanged = false

    init {
        orientation = VERTICAL
        addView(content)
        content.setOnClickListener { listener?.onLegendRequested() }
    }

    fun setListener(listener: LegendListener?) {
        this.listener = listener
    }

    fun getLegends(): List<BaseMapOverlay> = legends

    fun getContentView(): View? = if (content.childCount > 0) content else null

    fun getLegendViewingMode(): ViewingMode = viewingMode

    fun getLegendModeChanged(): Boolean = legendModeChanged

    fun setLegendModeChanged(changed: Boolean) {
        legendModeChanged = changed
    }

    fun setOverlays(overlays: List<BaseMapOverlay>, activity: Activity) {
        legends = overlays.toList()
        render()
    }

    /** Switches the mode; a real change is flagged so a layout pass does not undo it at once. */
    fun setViewingMode(activity: Activity, mode: ViewingMode) {
        if (mode == viewingMode) return
        viewingMode = mode
        legendModeChanged = true
        render()
    }

    private fun render() {
        content.removeAllViews()
        val shown = when (viewingMode) {
            ViewingMode.EXPANDED -> legends
            ViewingMode.DENSE -> legends.take(1)
            ViewingMode.HIDE -> emptyList()
        }
        shown.forEach { overlay -> content.addView(TextView(context).apply { text = overlay.overlayName?.mRawValue }) }
        visibility = if (shown.isEmpty()) GONE else VISIBLE
    }
}
