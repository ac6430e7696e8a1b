package com.zendelix.showcase.offline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * Frames the map area that will be saved offline: a rectangle with a margin around it that is
 * shaded. The rectangle in window coordinates is [absoluteSavingRect].
 */
class MapSavingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnSavingRectChangedListener {
        fun onSavingRectChanged(savingRect: Rect)
    }

    private val shade = Paint().apply { color = Color.argb(0x66, 0, 0, 0) }
    private val frame = Paint().apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 2 * resources.displayMetrics.density }
    private val margin = (32 * resources.displayMetrics.density).toInt()
    private var listener: OnSavingRectChangedListener? = null

    /** The saving rectangle in this view's coordinates. */
    private val savingRect: Rect
        get() = Rect(margin, margin, width - margin, height - margin)

    /** The saving rectangle in window coordinates, or null before layout. */
    val absoluteSavingRect: Rect?
        get() {
            if (width == 0 || height == 0) return null
            val location = IntArray(2)
            getLocationInWindow(location)
            return Rect(savingRect).apply { offset(location[0], location[1]) }
        }

    fun setOnSavingRectChangedListener(listener: OnSavingRectChangedListener?) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        absoluteSavingRect?.let { listener?.onSavingRectChanged(it) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = savingRect
        canvas.drawRect(0f, 0f, width.toFloat(), rect.top.toFloat(), shade)
        canvas.drawRect(0f, rect.bottom.toFloat(), width.toFloat(), height.toFloat(), shade)
        canvas.drawRect(0f, rect.top.toFloat(), rect.left.toFloat(), rect.bottom.toFloat(), shade)
        canvas.drawRect(rect.right.toFloat(), rect.top.toFloat(), width.toFloat(), rect.bottom.toFloat(), shade)
        canvas.drawRect(rect, frame)
    }
}
