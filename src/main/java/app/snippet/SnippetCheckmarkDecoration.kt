/*
 * Draws a translucent cover and a tinted, centred checkmark over each visible RecyclerView row
 * whose snippet id is in the given array. For each child, it looks up the row's item through
 * SnippetAdapter and draws after the rows, so the marks sit on top.
 */
package app.snippet

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpeadriatrail.R

class SnippetCheckmarkDecoration(
    context: Context,
    // Ids of the snippets that get a checkmark overlay
    private val snippetIdsWithCheckmarkOverlay: Array<String>
) : RecyclerView.ItemDecoration() {

    /**
     * Decoded once here and reused on every frame.
     */
    private val checkmarkBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_checked_round)
    private val overlayColor = ContextCompat.getColor(context, R.color.oa_white_half_transparent)
    private val checkColor = ContextCompat.getColor(context, R.color.progress_button_color_one)

    private val paint = Paint().apply {
        isAntiAlias = true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val adapter = parent.adapter
        // Rows are matched through SnippetAdapter.getItem, so other adapters get no marks.
        if (adapter !is SnippetAdapter) {
            // Not the correct adapter, don't draw anything
            return
        }
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(child)
            // A null item never matches, since the id array holds only non-null strings.
            val snippet = adapter.getItem(holder.adapterPosition)
            if (snippet?.id in snippetIdsWithCheckmarkOverlay) {
                paint.color = overlayColor
                c.drawRect(
                    child.left.toFloat(),
                    child.top.toFloat(),
                    child.right.toFloat(),
                    child.bottom.toFloat(),
                    paint
                )

                paint.color = checkColor
                // Multiplying by checkColor with nothing added recolours a white bitmap to
                // checkColor.
                paint.colorFilter = LightingColorFilter(checkColor, 0x000000)
                // Centred: top 100, bottom 300, bitmap height 48 gives 100 + 100 - 24 = 176.
                c.drawBitmap(
                    checkmarkBitmap,
                    ((child.left + child.right) / 2f - checkmarkBitmap.width / 2f),
                    (child.top + (child.bottom - child.top) / 2 - checkmarkBitmap.height / 2).toFloat(),
                    paint
                )
                // The paint is shared, so the filter is reset to keep the next row's cover
                // rectangle unfiltered.
                paint.colorFilter = null
            }
        }
    }
}
