/*
 * Builds a titled section around a snippet list: a header row with a title and an Edit label,
 * above a frame that holds a child SnippetListFragment. The Builder stores display options in the
 * arguments bundle and builds the list from its config, and the list is added to the frame once
 * the view exists. The parent fragment, or else the activity, hears through ContentListListener of
 * readiness, removal, title and Edit taps, and loaded or empty lists. Snippet taps are forwarded
 * to whichever of them implements the list's listener.
 */
package app.snippet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.pager.PagerData
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment

/**
 * A titled section holding a [SnippetListFragment]. Tells a parent [ContentListListener] when the
 * list is ready, empty, its title or its Edit (shown with the toolbar) was tapped, and passes snippet taps on to the parent.
 */
class ContentListFragment : BaseFragment(), SnippetListFragment.OoiListListener {

    /** Optional callbacks of the host. */
    interface ContentListListener {
        fun onResultsFragmentReady(resultsFragment: ContentListFragment) {}
        fun onResultsFragmentRemoved(resultsFragment: ContentListFragment) {}
        fun onEditClick(fragment: ContentListFragment?) {}
        fun onListReady(fragment: ContentListFragment?) {}
        fun onContentListClick(fragment: ContentListFragment) {}
        fun onContentListEmpty(fragment: ContentListFragment) {}
    }

    /**
     * Collects arguments and an optional list config; several methods are aliases that write the
     * same key, so the last call wins.
     */
    class Builder {
        private val args = Bundle()
        private var list: SnippetListFragment.ListConfig? = null

        fun title(title: String?) = apply { args.putString(ARG_TITLE, title) }
        fun setTitle(title: String?) = title(title)
        fun headerTitle(title: String?) = title(title)
        fun showTitle(show: Boolean) = apply { args.putBoolean(ARG_SHOW_TITLE, show) }
        fun setShowTitle(show: Boolean) = showTitle(show)
        fun showHeader(show: Boolean) = showTitle(show)
        fun showToolbar(show: Boolean) = apply { args.putBoolean(ARG_SHOW_TOOLBAR, show) }
        fun showCount(show: Boolean) = apply { args.putBoolean(ARG_SHOW_COUNT, show) }
        fun clickable(clickable: Boolean) = apply { args.putBoolean(ARG_CLICKABLE, clickable) }
        fun expandable(expandable: Boolean) = apply { args.putBoolean(ARG_EXPANDABLE, expandable) }
        fun embedded(embedded: Boolean) = apply { args.putBoolean(ARG_EMBEDDED, embedded) }
        fun setRefreshable(refreshable: Boolean) = apply { args.putBoolean(ARG_REFRESHABLE, refreshable) }
        /**
         * Keeps only the last config set; snippetList, setSnippetList, listBuilder and listConfig
         * all replace it.
         */
        fun snippetList(config: SnippetListFragment.ListConfig) = apply { list = config }
        fun setSnippetList(config: SnippetListFragment.ListConfig) = snippetList(config)
        fun listBuilder(config: SnippetListFragment.ListConfig) = snippetList(config)
        fun listConfig(config: SnippetListFragment.ListConfig) = snippetList(config)

        /**
         * The list fragment is built now but added only in onViewCreated. pendingList is not kept
         * in the arguments, so after recreation the restored child list is used instead.
         */
        fun build(): ContentListFragment = ContentListFragment().also {
            it.arguments = args
            it.pendingList = list?.build()
        }
    }

    private var pendingList: SnippetListFragment? = null
    private var titleView: TextView? = null
    private var listView: View? = null
    private var count = 0

    /**
     * The parent fragment wins over the activity. The result is null when neither implements the
     * listener, so every call site uses a safe call.
     */
    private fun listener(): ContentListListener? = (parentFragment as? ContentListListener) ?: (activity as? ContentListListener)

    /**
     * Looks the child up by tag on each use, so it reflects what the child manager holds now, or
     * null before the list is added.
     */
    private val list get() = childFragmentManager.findFragmentByTag(TAG_LIST) as? SnippetListFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = requireArguments()
        // Converts 16 dp to pixels; on a density of 2.0 this gives 32 px, and the title's bottom
        // padding is half that.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val title = TextView(context).apply {
            setPadding(padding, padding, padding, padding / 2)
            // Hidden when showing is off or no title was given; updateTitle sets the visibility
            // again once a title exists.
            visibility = if (args.getBoolean(ARG_SHOW_TITLE, true) && args.getString(ARG_TITLE) != null) View.VISIBLE else View.GONE
            if (args.getBoolean(ARG_CLICKABLE, false)) setOnClickListener { listener()?.onContentListClick(this@ContentListFragment) }
        }
        titleView = title
        // The section's toolbar: Edit, for a host that edits the list.
        val edit = TextView(context).apply {
            setText(R.string.edit)
            setPadding(padding, padding, padding, padding / 2)
            visibility = if (args.getBoolean(ARG_SHOW_TOOLBAR, false)) View.VISIBLE else View.GONE
            setOnClickListener { listener()?.onEditClick(this@ContentListFragment) }
        }
        val header = LinearLayout(context).apply {
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(edit)
        }
        // A generated id lets the child manager place the list in this frame. It changes with each
        // new view, which is why a restored list is moved over in onViewCreated.
        val frame = FrameLayout(context).apply { id = View.generateViewId() }
        listView = frame
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateTitle()
        val existing = list
        if (existing != null) {
            // Re-attach the restored list to the new container.
            childFragmentManager.beginTransaction().remove(existing).commitNow()
            // Adds a fresh SnippetListFragment with the old arguments, because the restored one
            // was bound to the previous view's container id. Its config carries over through the
            // arguments, but its extras map does not.
            childFragmentManager.beginTransaction().add(listView!!.id, SnippetListFragment().apply { arguments = existing.arguments }, TAG_LIST).commitNow()
        } else {
            (pendingList ?: SnippetListFragment()).let {
                childFragmentManager.beginTransaction().add(listView!!.id, it, TAG_LIST).commitNow()
            }
        }
        listener()?.onResultsFragmentReady(this)
    }

    override fun onDestroyView() {
        // The host hears of removal while the views still exist; the view references are then
        // dropped so the old views are not held.
        listener()?.onResultsFragmentRemoved(this)
        titleView = null
        listView = null
        super.onDestroyView()
    }

    /** Replaces the list's content with the snippets among [items]; suggested users become user snippets. */
    fun setItems(items: List<*>?) {
        // Items that are neither snippets nor user suggestions are dropped, and a null list is
        // passed on as null. Nothing happens before the child list has been added.
        list?.setSnippets(items?.mapNotNull {
            when (it) {
                is OoiSnippet -> it
                is UserSuggestion -> UserSnippet.builder().id(it.id).type(OoiType.USER).title(it.title).primaryImage(it.primaryImage).build()
                else -> null
            }
        })
    }

    fun setTitle(title: String?) {
        // Keeps the title in the arguments so it survives recreation; requireArguments throws on a
        // fragment built without arguments.
        requireArguments().putString(ARG_TITLE, title)
        updateTitle()
    }

    private fun updateTitle() {
        val args = arguments ?: return
        val title = args.getString(ARG_TITLE) ?: return
        // With the count option on and 12 items loaded, the title "Trails" reads "Trails (12)";
        // with no items the count is left out.
        titleView?.text = if (args.getBoolean(ARG_SHOW_COUNT, false) && count > 0) "$title ($count)" else title
        titleView?.visibility = if (args.getBoolean(ARG_SHOW_TITLE, true)) View.VISIBLE else View.GONE
    }

    override fun onListLoaded(listFragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>) {
        count = pagerData.items.size
        updateTitle()
        listener()?.onListReady(this)
        // onListReady always comes first, then onContentListEmpty for a load with no items.
        if (count == 0) listener()?.onContentListEmpty(this)
    }

    /**
     * Snippet callbacks go to the parent fragment first, else the activity, since this fragment is
     * itself the child list's listener and only forwards them.
     */
    private fun parentList(): SnippetListFragment.OoiListListener? =
        (parentFragment as? SnippetListFragment.OoiListListener) ?: (activity as? SnippetListFragment.OoiListListener)

    override fun onSnippetClick(fragment: SnippetListFragment, item: OoiSnippet) { parentList()?.onSnippetClick(fragment, item) }
    override fun onSnippetSelected(fragment: SnippetListFragment, snippet: OoiSnippet) { parentList()?.onSnippetSelected(fragment, snippet) }
    override fun onOoiSnippetClick(fragment: SnippetListFragment, snippet: OoiSnippet) { parentList()?.onOoiSnippetClick(fragment, snippet) }
    override fun openSnippet(fragment: SnippetListFragment, snippet: OoiSnippet) { parentList()?.openSnippet(fragment, snippet) }

    companion object {
        private const val TAG_LIST = "content_list"
        private const val ARG_TITLE = "content_title"
        private const val ARG_SHOW_TITLE = "content_show_title"
        private const val ARG_SHOW_TOOLBAR = "content_show_toolbar"
        private const val ARG_SHOW_COUNT = "content_show_count"
        private const val ARG_CLICKABLE = "content_clickable"
        private const val ARG_EXPANDABLE = "content_expandable"
        private const val ARG_EMBEDDED = "content_embedded"
        private const val ARG_REFRESHABLE = "content_refreshable"

        @JvmStatic fun builder() = Builder()
    }
}
