/*
 * Binds a list of snippets to recycler rows. The item's class picks one of three row kinds; each
 * row is inflated from one layout and wrapped in the snippet view of its kind. Binding hands the
 * snippet to that view and sets tap and long-press handlers. setItems replaces the whole list.
 */
package app.snippet

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.snippet.views.LandingPageSnippetView
import app.snippet.views.LiteratureSnippetView
import app.snippet.views.SnippetView
import app.snippet.views.TrackSnippetView
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet

/**
 * Rows of snippets drawn by the snippet views of their kind (tracks and other contents in the
 * given [style], literature, landing pages); a tap reports the snippet to [onClick].
 */
class SnippetAdapter(private val onClick: (OoiSnippet) -> Unit) : RecyclerView.Adapter<SnippetAdapter.Holder>() {
    class Holder(val view: SnippetView) : RecyclerView.ViewHolder(view.container)

    private var items: List<OoiSnippet> = emptyList()

    /** Hears of long presses on rows. */
    var onLongClick: ((OoiSnippet) -> Unit)? = null

    /** The row style handed to the track snippet view. */
    var style: Int = 0

    fun setItems(snippets: List<OoiSnippet>) {
        items = snippets
        // Every row is redrawn; there is no diffing of old and new items.
        notifyDataSetChanged()
    }

    fun getItem(position: Int): OoiSnippet? = items.getOrNull(position)

    override fun getItemCount(): Int = items.size

    /**
     * Literature and landing pages get their own kinds; every other snippet, tracks included, uses
     * the track kind.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is LiteratureSnippet -> LITERATURE
        is LandingPageSnippet -> LANDING_PAGE
        else -> TRACK
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val row = LayoutInflater.from(parent.context).inflate(R.layout.list_item_snippet, parent, false) as ConstraintLayout
        return Holder(when (viewType) {
            LITERATURE -> LiteratureSnippetView(row)
            LANDING_PAGE -> LandingPageSnippetView(row)
            else -> TrackSnippetView(row, style)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val snippet = items[position]
        val view = holder.view
        // Each branch calls handle with the snippet's own type. Any other snippet gets its title
        // and, in a track row, its category and region.
        when (snippet) {
            is TrackSnippet -> view.handle(snippet)
            is LiteratureSnippet -> view.handle(snippet)
            is LandingPageSnippet -> view.handle(snippet)
            else -> {
                view.bindText(view.title, snippet.title)
                (view as? TrackSnippetView)?.run { setCategoryAndRegion(category, separator, region, snippet) }
            }
        }
        view.container.setOnClickListener { onClick(snippet) }
        // The press counts as handled only when a long-press handler is set.
        view.container.setOnLongClickListener { onLongClick?.invoke(snippet); onLongClick != null }
    }

    private companion object {
        const val TRACK = 0
        const val LITERATURE = 1
        const val LANDING_PAGE = 2
    }
}
