package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.alpeadriatrail.R

/** Three facts side by side, each a value above its label; a column with a click listener is clickable. */
class ThreeColumnQuickFactsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    enum class Column { FIRST, SECOND, THIRD }

    // The columns form a row inside the content container, the part whose height callers adjust.
    private val row = LinearLayout(context).also { row ->
        addView(ConstraintLayout(context).apply {
            id = R.id.content_container
            addView(row, ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    private val columns = Column.values().associateWith {
        LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(context).apply { gravity = Gravity.CENTER; textSize = 18f })
            addView(TextView(context).apply { gravity = Gravity.CENTER })
            row.addView(this, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    init {
        orientation = HORIZONTAL
    }

    fun setBackgroundEnabled(enabled: Boolean) {
        if (enabled) setBackgroundResource(android.R.drawable.dialog_holo_light_frame) else background = null
    }

    /** Fills a column; highlighted shows the value in bold. */
    fun setColumn(column: Column, value: String?, label: String?, highlighted: Boolean, onClick: View.OnClickListener?) {
        val layout = columns.getValue(column)
        (layout.getChildAt(0) as TextView).apply {
            text = value
            setTypeface(typeface, if (highlighted) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
        (layout.getChildAt(1) as TextView).text = label
        layout.setOnClickListener(onClick)
        layout.isClickable = onClick != null
    }
}
