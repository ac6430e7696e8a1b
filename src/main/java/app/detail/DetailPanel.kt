package app.detail

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The detail panel over the bottom of the map; tells its [Listener] when it enters or leaves the screen. */
class DetailPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    interface Listener {
        fun onPanelAttached(panel: DetailPanel)
        fun onPanelDetached(panel: DetailPanel)
    }

    var listener: Listener? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onPanelAttached(this)
    }

    override fun onDetachedFromWindow() {
        listener?.onPanelDetached(this)
        super.onDetachedFromWindow()
    }
}
