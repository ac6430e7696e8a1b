/*
 * Draws caption headers above chosen rows of a RecyclerView, with rows picked by adapter position.
 * One inflated header view is reused for every header. getItemOffsets sets a row's caption,
 * measures the view and reserves its height above the row. onDraw then re-measures it for each
 * visible header row and paints it into that gap. Because the view is shared, its caption and size
 * must be set again right before each measure or draw.
 */
package ui.headers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpeadriatrail.R
import com.zendelix.showcase.framework.ThemeUtils
import helpers.LogUtils
import utils.ViewGroupUtils

/**
 * Draws section header texts above the items at the positions given in headers.
 */
class SectionHeaderDecoration(private val context: Context, private val headers: Map<Int, String>) : RecyclerView.ItemDecoration() {

    /**
     * Inflated without a parent, so it is never attached; it is only measured, laid out and drawn
     * by hand here.
     */
    private val headerView: View = LayoutInflater.from(context)
        .inflate(R.layout.view_header, null, false)
    private val captionView: TextView = headerView.findViewById(R.id.header_caption)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // A row being removed can report NO_POSITION, which matches only if the map has a -1 key.
        val position = parent.getChildAdapterPosition(view)
        if (headers.containsKey(position)) {
            captionView.text = headers[position]
            // The header is as wide as the list's content, so a long caption wraps and the gap
            // grows with it (the item itself is measured only after its offsets). UNSPECIFIED lets
            // the header take its natural height for the current caption.
            val widthSpec = makeMeasureSpec(parent.layoutManager!!.width - parent.paddingLeft - parent.paddingRight, EXACTLY)
            val heightSpec = makeMeasureSpec(0, UNSPECIFIED)
            headerView.measure(widthSpec, heightSpec)
            headerView.layout(
                0, 0, view.measuredWidth,
                headerView.measuredHeight
            )
            // Pushing the row down by the header's height leaves the gap that onDraw paints into.
            outRect.top = headerView.measuredHeight
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        // When the theme asks for transparent headers, the background is reset on every draw pass.
        if (ThemeUtils.hasTransparentHeaders(context)) {
            headerView.setBackgroundColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_transparent))
        }
        val direction = (parent.layoutManager as? LinearLayoutManager)?.orientation
        // GridLayoutManager extends LinearLayoutManager, so vertical grids pass this check. Other
        // layouts draw nothing, even though getItemOffsets still reserves the space.
        if (direction == null || direction != LinearLayoutManager.VERTICAL) {
            LogUtils.log(SectionHeaderDecoration::class.java.name, "Horizontal recyclerView not supported atm")
            return
        }
        ViewGroupUtils.children(parent).forEach { view ->
            val position = parent.getChildAdapterPosition(view)
            if (headers.containsKey(position)) {
                captionView.text = headers[position]
                // Measured again because the shared view may still hold the size of another
                // caption or of the pass in getItemOffsets.
                val widthSpec = makeMeasureSpec(view.measuredWidth, EXACTLY)
                val heightSpec = makeMeasureSpec(0, UNSPECIFIED)
                headerView.measure(widthSpec, heightSpec)
                headerView.layout(
                    0, 0, view.measuredWidth,
                    headerView.measuredHeight
                )
                canvas.save()
                // Moves the origin to the row's left edge and one header height above its top,
                // into the reserved gap. For example, a row at top 500 with a 60 px header is
                // drawn from y 440 to 500. save and restore keep this shift from carrying into the
                // next header.
                canvas.translate(view.left.toFloat(), (view.top - headerView.measuredHeight).toFloat())
                headerView.draw(canvas)
                canvas.restore()
            }
        }
    }
}
