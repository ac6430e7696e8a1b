/*
 * Wraps an icon and a text view in a horizontal row inside a card. The text view is public for
 * direct styling, while the icon is controlled only through setImageResource.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.google.android.material.card.MaterialCardView

/** A card with an optional icon and a line of text (map status and search cards). */
class CardTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialCardView(context, attrs) {

    /**
     * Hidden until a non-zero resource is set.
     */
    private val icon = ImageView(context).apply { visibility = GONE }
    val textView = TextView(context).apply { gravity = Gravity.CENTER_VERTICAL }

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Truncated to whole pixels; at density 2.0 this gives 24 px at the sides and 12 px
            // above and below.
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
            addView(icon)
            addView(textView)
        })
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setText(@androidx.annotation.StringRes text: Int) = textView.setText(text)

    fun setTextColor(@ColorInt color: Int) = textView.setTextColor(color)

    fun setImageResource(@DrawableRes resource: Int) {
        icon.setImageResource(resource)
        // Passing 0 clears and hides the icon, so it takes no space in the row.
        icon.visibility = if (resource != 0) VISIBLE else GONE
    }

    fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int) = textView.setPadding(left, top, right, bottom)

    /**
     * maxWidth is in pixels.
     */
    fun setTextMaxWidth(maxWidth: Int) {
        textView.maxWidth = maxWidth
    }
}
