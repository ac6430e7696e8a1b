/*
 * Draws a text chip over a GradientDrawable background whose fill and stroke the colour setters
 * change. A start icon and an optional close icon are placed as compound drawables. Both icons
 * need explicit bounds because updateDrawables uses setCompoundDrawablesRelative, which keeps the
 * bounds as set. onTouchEvent splits touches: the close icon's strip goes to the close listener
 * and the rest to normal click handling.
 */
package com.zendelix.showcase.framework.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** A rounded chip: fill and outline colour, optional start icon and a close icon at the end. */
class ChipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private val shape = GradientDrawable().apply { cornerRadius = dp(16f).toFloat() }
    private var startIcon: Drawable? = null
    /**
     * mutate() gives this view its own copy of the system drawable, so tinting it does not affect
     * other users.
     */
    private val closeIcon: Drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel)!!.mutate())
    private var closeable = false
    private var closeListener: OnClickListener? = null

    init {
        background = shape
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
        compoundDrawablePadding = dp(4f)
        closeIcon.setBounds(0, 0, dp(18f), dp(18f))
    }

    /**
     * Truncates, so 16 dp at density 2.625 gives 42 px.
     */
    private fun dp(value: Float) = (value * resources.displayMetrics.density).toInt()

    private fun updateDrawables() = setCompoundDrawablesRelative(startIcon, null, if (closeable) closeIcon else null, null)

    fun setHtmlText(html: String?) {
        // null clears the text; compact mode separates block elements with single line breaks.
        text = html?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT) }
    }

    /**
     * null becomes colour 0, a fully transparent fill.
     */
    fun setColor(@ColorInt color: Int?) = shape.setColor(color ?: 0)

    fun setColorRes(@ColorRes color: Int) = setColor(ContextCompat.getColor(context, color))

    /**
     * null removes the outline by setting a stroke width of 0; any other colour gets a 1 dp
     * stroke.
     */
    fun setOutlineColor(@ColorInt color: Int?) = shape.setStroke(if (color == null) 0 else dp(1f), color ?: 0)

    fun setOutlineColorRes(@ColorRes color: Int) = setOutlineColor(ContextCompat.getColor(context, color))

    fun setTextColorRes(@ColorRes color: Int) = setTextColor(ContextCompat.getColor(context, color))

    fun setClosableIconColor(@ColorRes color: Int) = DrawableCompat.setTint(closeIcon, ContextCompat.getColor(context, color))

    fun setIcon(@DrawableRes icon: Int) = setIcon(ContextCompat.getDrawable(context, icon), dp(18f))

    fun setIcon(icon: Drawable?, sizePx: Int) {
        startIcon = icon?.mutate()?.also { it.setBounds(0, 0, sizePx, sizePx) }
        updateDrawables()
    }

    fun setCloseable(closeable: Boolean) {
        this.closeable = closeable
        updateDrawables()
    }

    fun setOnCloseClickListener(listener: OnClickListener?) {
        closeListener = listener
    }

    fun setMargins(start: Int, top: Int, end: Int, bottom: Int) {
        val params = (layoutParams as? ViewGroup.MarginLayoutParams)
            ?: ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Existing margin params are reused so their width and height stay; otherwise new
        // wrap-content params are made. Assigning layoutParams again makes the change take effect.
        params.setMargins(start, top, end, bottom)
        layoutParams = params
    }

    /** A tap on the close icon goes to the close listener instead of the click listener. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = closeListener
        // The hit strip is the icon width plus the end padding, measured from the right edge: with
        // width 300, padding 36 and icon 54 px, this means x ≥ 210.
        if (closeable && listener != null && event.x >= width - paddingEnd - closeIcon.bounds.width()) {
            if (event.action == MotionEvent.ACTION_UP) listener.onClick(this)
            // Every event in the strip is consumed, not only the release, so the ordinary click
            // listener never sees a touch that starts there.
            return true
        }
        return super.onTouchEvent(event)
    }
}
