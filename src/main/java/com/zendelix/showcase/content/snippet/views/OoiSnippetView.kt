package com.zendelix.showcase.content.snippet.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dates.DateFormatterFactory
import app.snippet.SnippetAction
import app.snippet.SnippetActionListener
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A content object as a snippet: image and title (image on top for list-image style 1, beside
 * the text otherwise). A long press offers the snippet actions (bookmark) when enabled.
 */
@SuppressLint("ViewConstructor")
class OoiSnippetView(
    context: Context,
    private val type: OoiType?,
    private val presentation: Int,
    private val showImage: Boolean,
    private val showActions: Boolean,
    private val compact: Boolean,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /** Inflated from a layout: a plain snippet with image and no actions. */
    constructor(context: Context, attrs: AttributeSet?) : this(context, null, 0, true, false, false, attrs)

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val title = TextView(context)
    private var snippet: OoiSnippet? = null
    private var actionListener: SnippetActionListener? = null

    init {
        orientation = if (presentation == LIST_IMAGE) VERTICAL else HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = ((if (compact) 48 else 72) * resources.displayMetrics.density).toInt()
        if (showImage) addView(image, LayoutParams(if (presentation == LIST_IMAGE) LayoutParams.MATCH_PARENT else size, size))
        addView(title)
        setOnLongClickListener {
            val current = snippet
            if (showActions && current != null) actionListener?.onSnippetAction(current, SnippetAction.BOOKMARK)
            showActions && current != null
        }
    }

    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatterFactory, snippet: OoiSnippet) {
        this.snippet = snippet
        title.text = snippet.title
        contentDescription = listOfNotNull(type?.name, snippet.title).joinToString(" ")
        val imageId = snippet.primaryImage?.id
        if (showImage && imageId != null) glideRequests.load(OAImage.builder(imageId).build().url(oa.context)).into(image)
    }

    fun setSnippetActionListener(listener: SnippetActionListener?) {
        actionListener = listener
    }

    private companion object {
        /** Presentation with a large image above the title. */
        const val LIST_IMAGE = 1
    }
}
