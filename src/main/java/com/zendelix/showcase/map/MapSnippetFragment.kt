package com.zendelix.showcase.map

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.snippet.SnippetListFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment

/**
 * The snippet card at the bottom of the map: shows the selected snippet with the info view the
 * map's listener gives for it (or a list of snippets) and reports showing and closing to the
 * parent ([MapSnippetListener]).
 */
class MapSnippetFragment : BaseFragment() {

    interface MapSnippetListener {
        fun onMapSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet)
        fun onMapSnippetClosed(fragment: MapSnippetFragment, snippet: OoiSnippet, closedByTap: Boolean)
        fun onCloseFragment(fragment: MapSnippetFragment, snippet: OoiSnippet)
    }

    private var snippets: List<OoiSnippet> = emptyList()
    private var selected: OoiSnippet? = null
    private var titleView: TextView? = null
    private var infoContainer: FrameLayout? = null

    private fun listener() = parentFragment as? MapSnippetListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = peekHeight(context)
            titleView = TextView(context).apply { gravity = Gravity.CENTER_VERTICAL }
            addView(titleView)
            infoContainer = FrameLayout(context)
            addView(infoContainer)
            setOnClickListener { dismissSnippet(true) }
            render()
        }

    override fun onDestroyView() {
        super.onDestroyView()
        titleView = null
        infoContainer = null
    }

    private fun render() {
        titleView?.text = selected?.title ?: snippets.joinToString("\n") { it.title ?: "" }
    }

    /** Shows the info view the map's listener gives for [snippet] under the title (none for null). */
    private fun showInfoView(snippet: OoiSnippet?) {
        val container = infoContainer ?: return
        container.removeAllViews()
        if (snippet != null) host()?.withMapBox { map -> map.snippetInfoView(snippet)?.let { container.addView(it) } }
    }

    fun selectedSnippet(): OoiSnippet? = selected

    /** Shows one snippet; false when there is no view to show it in. */
    fun showSnippet(snippet: OoiSnippet, zoomToBounds: Boolean): Boolean {
        selected = snippet
        render()
        if (view == null) return false
        showInfoView(snippet)
        if (zoomToBounds) snippet.point?.let { point -> host()?.withMapBox { it.focusPoint(point) } }
        listener()?.onMapSnippetShown(this, snippet)
        return true
    }

    /** Shows the snippet of a tapped marker; false when there is no view to show it in. */
    fun showSnippetFromMarker(snippet: OoiSnippet, zoomToBounds: Boolean): Boolean = showSnippet(snippet, zoomToBounds)

    fun showSnippets(snippets: MutableList<OoiSnippet>) {
        this.snippets = snippets.toList()
        selected = null
        render()
        showInfoView(null)
        // A single snippet (a tapped location) is shown on its own, with its info view.
        snippets.singleOrNull()?.let { showSnippet(it, false) }
    }

    /** Replaces shown snippets with their newer versions (matched by id). */
    fun updateSnippets(updated: List<OoiSnippet>?) {
        val byId = updated.orEmpty().associateBy { it.id }
        snippets = snippets.map { byId[it.id] ?: it }
        selected = selected?.let { byId[it.id] ?: it }
        render()
    }

    fun dismissSnippet(closedByTap: Boolean) {
        val snippet = selected ?: return
        selected = null
        render()
        showInfoView(null)
        listener()?.onMapSnippetClosed(this, snippet, closedByTap)
        listener()?.onCloseFragment(this, snippet)
    }

    fun clearSelection() {
        selected = null
        render()
        showInfoView(null)
    }

    companion object {
        private const val PEEK_HEIGHT_DP = 96

        @JvmStatic
        fun create(config: SnippetListFragment.ListConfig) = MapSnippetFragment().apply { arguments = config.toBundle() }

        /** Height of the collapsed card in pixels. */
        @JvmStatic
        fun peekHeight(context: Context?): Int =
            context?.let { (PEEK_HEIGHT_DP * it.resources.displayMetrics.density).toInt() } ?: 0
    }
}
