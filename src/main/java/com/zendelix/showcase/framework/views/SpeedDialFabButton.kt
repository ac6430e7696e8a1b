package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * A floating action button with a column of labelled mini buttons above it (speed dial). A click
 * on the main button goes to the click listener set on this view; mini buttons run their own.
 */
class SpeedDialFabButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val miniFabs = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.END }
    private val fab = FloatingActionButton(context)
    private val badge = View(context).apply {
        visibility = GONE
        background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(0xFFE53935.toInt()) }
    }
    private var clickListener: OnClickListener? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.END
        addView(miniFabs)
        addView(fab)
        val badgeSize = (8 * resources.displayMetrics.density).toInt()
        addView(badge, LayoutParams(badgeSize, badgeSize))
        fab.setOnClickListener { clickListener?.onClick(this) }
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    override fun callOnClick(): Boolean {
        clickListener?.onClick(this) ?: return false
        return true
    }

    /** Applies the main button's look once it is configured. */
    fun initialize() {
        fab.size = FloatingActionButton.SIZE_NORMAL
        fab.contentDescription = contentDescription
    }

    fun setFabBackgroundColorRes(@ColorRes color: Int) {
        fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, color))
    }

    fun setFabImageResource(@DrawableRes resource: Int) = fab.setImageResource(resource)

    fun setFabImageDrawable(drawable: Drawable?) = fab.setImageDrawable(drawable)

    fun setFabColorFilter(@ColorInt color: Int) = fab.setColorFilter(color)

    fun setFabForceDarkAllowed(allowed: Boolean) {
        fab.isForceDarkAllowed = allowed
    }

    fun setShowBadge(show: Boolean) {
        badge.visibility = if (show) VISIBLE else GONE
    }

    fun getMiniFabCount(): Int = miniFabs.childCount

    /**
     * Adds a mini button with its label. showLabel shows the title beside it; the next three flags
     * (checked, disabled, dimmed) change its state. Returns the added row.
     */
    fun addMiniFab(title: CharSequence?, icon: Drawable?, showLabel: Boolean, checked: Boolean, disabled: Boolean, dimmed: Boolean,
                   @ColorInt color: Int, listener: OnClickListener): View {
        val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        if (showLabel) row.addView(TextView(context).apply { text = title })
        val mini = FloatingActionButton(context).apply {
            size = FloatingActionButton.SIZE_MINI
            setImageDrawable(icon)
            backgroundTintList = ColorStateList.valueOf(color)
            contentDescription = title
            isSelected = checked
            isEnabled = !disabled
            alpha = if (dimmed) 0.5f else 1f
            setOnClickListener(listener)
        }
        row.addView(mini)
        miniFabs.addView(row)
        return row
    }

    /** Removes the mini buttons. */
    fun collapse() = miniFabs.removeAllViews()
}
