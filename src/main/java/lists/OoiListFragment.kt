/*
 * Lists content saved for offline use and complete offline map regions as tappable text rows, with
 * an optional filter field, swipe-to-refresh and empty state. The Builder writes every option into
 * the arguments, and onCreateView builds the views from them and calls load. load gathers the
 * saved contents in a BaseRequest and, in its async callback, the map regions through
 * MapDownloadStarter; it then merges and caps them into items and calls bind. bind redraws the
 * rows from items, applying the filter text and the display limit. Taps go to the nearest
 * Listener; a long press on a map row asks to delete it and then reloads.
 */
package lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.offline.MapDownloadStarter
import java.util.AbstractMap
import se.OfflineMapStore
import views.EmptyState

/**
 * A list of the content available offline: the contents saved for offline use and/or the saved
 * offline map regions. Taps go to the nearest parent that is a
 * [Listener].
 */
class OoiListFragment : BaseFragment() {

    /**
     * The listener is looked up again on every tap, so the receiver is whichever one the current
     * hierarchy holds.
     */
    interface Listener {
        fun onOoiClicked(fragment: OoiListFragment, snippet: OoiSnippet)

        /** A long press on a row, e.g. to delete it. */
        fun onOoiLongClicked(fragment: OoiListFragment, snippet: OoiSnippet)
    }

    /**
     * Every option ends up in the arguments bundle, so a recreated fragment keeps the same setup.
     */
    class Builder {
        private val args = Bundle()
        private var emptyState: EmptyState? = null

        /**
         * An embedded list has no ScrollView of its own.
         */
        fun embedded() = apply { args.putBoolean(ARG_EMBEDDED, true) }
        fun swipeRefreshEnabled(enabled: Boolean) = apply { args.putBoolean(ARG_SWIPE, enabled) }
        fun showsFilter(shows: Boolean) = apply { args.putBoolean(ARG_FILTER, shows) }

        /** Lists offline [content] and/or offline [maps], at most [maxItems] of them. */
        fun offlineItems(content: Boolean, maps: Boolean, maxItems: Int) = apply {
            args.putBoolean(ARG_CONTENT, content)
            args.putBoolean(ARG_MAPS, maps)
            // maxItems caps the merged list when it is loaded, before filtering. limit only cuts
            // what bind shows after the filter, so with maxItems 10 and limit 3 a filter still
            // searches all 10 loaded rows.
            args.putInt(ARG_MAX, maxItems)
        }

        /** Shows only the first [limit] items (0: all). */
        fun limit(limit: Int) = apply { args.putInt(ARG_LIMIT, limit) }
        fun emptyState(state: EmptyState) = apply { emptyState = state }

        fun build() = OoiListFragment().also { f ->
            f.arguments = Bundle(args).apply {
                // An image id of 0 later counts as no image.
                emptyState?.let { putInt(ARG_EMPTY_IMAGE, it.image); putString(ARG_EMPTY_MESSAGE, it.message) }
            }
        }
    }

    private var items: List<OoiSnippet> = emptyList()
    /** Ids of the listed items that are saved offline map regions (they can be deleted here). */
    private val mapIds = mutableSetOf<String>()
    /**
     * This is null whenever no view exists; bind and the delete callback check it before drawing.
     */
    private var list: LinearLayout? = null
    /**
     * Text of the filter field; a blank filter shows every row.
     */
    private var filter = ""

    /**
     * Walks up the parent fragments to the first Listener, otherwise uses the activity if it is
     * one, otherwise null.
     */
    private val listener: Listener?
        get() = generateSequence<Fragment>(parentFragment) { it.parentFragment }.firstOrNull { it is Listener } as? Listener
            ?: activity as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = inflater.context
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (args.getBoolean(ARG_FILTER)) {
            column.addView(android.widget.EditText(context).apply {
                setSingleLine()
                addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                    // Each edit redraws the loaded rows; nothing is fetched again.
                    override fun afterTextChanged(s: android.text.Editable) { filter = s.toString(); bind() }
                })
            })
        }
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(list)
        val content: View = if (args.getBoolean(ARG_EMBEDDED)) column else ScrollView(context).apply { addView(column) }
        load()
        if (!args.getBoolean(ARG_SWIPE)) return content
        return SwipeRefreshLayout(context).apply {
            addView(content)
            // The refresh spinner stops only after the reload has drawn its rows.
            setOnRefreshListener { load { isRefreshing = false } }
        }
    }

    override fun onDestroyView() {
        // Once the view is gone, a load that finishes later skips drawing because bind finds no
        // list.
        list = null
        super.onDestroyView()
    }

    /** Lists again what is stored now. */
    fun reload() = load()

    private fun load(done: () -> Unit = {}) {
        val args = requireArguments()
        val context = requireContext().applicationContext
        BaseRequest.of {
            val repositories = RepositoryManager.instance(context)
            val result = mutableListOf<OoiSnippet>()
            if (args.getBoolean(ARG_CONTENT)) {
                // What was saved for offline use, each content once (its entry is found by local and backend id).
                val offline = repositories.offlineContents
                // Rows keep the order of the cached ids; for a duplicate id the first entry wins.
                offline.refreshCachedIds().mapNotNull { offline.loadBlocking(it) }.distinctBy { it.id }.forEach { result.add(it.asSnippet()) }
            }
            result
        }.async { content ->
            val entries = if (!args.getBoolean(ARG_MAPS)) emptyList()
            else OfflineMapStore.getLiveMaps(context).value?.maps.orEmpty().filter { it.isComplete }.map { AbstractMap.SimpleEntry(it.id, true) }
            // Only complete map regions are handed on, each as its id paired with true. The
            // callback receives the maps that supply the titles.
            MapDownloadStarter().load(context, entries) { maps ->
                val titles = (maps as List<*>).filterIsInstance<OfflineMap>().associate { it.id to it.title }
                // Marks these rows as map regions, so a long press offers deletion instead of
                // calling the listener.
                mapIds.addAll(entries.map { it.key })
                // Contents come first, then regions, cut to the maximum (unset means no cap). For
                // example, a maximum of 5 with four contents and three regions keeps the four
                // contents and the first region.
                items = (content.orEmpty() + entries.map { OtherSnippet.builder().id(it.key).title(titles[it.key] ?: it.key).build() })
                    .take(args.getInt(ARG_MAX, Int.MAX_VALUE))
                bind()
                // The callback runs after the rows are drawn.
                done()
            }
        }
    }

    private fun bind() {
        val list = list ?: return
        val args = requireArguments()
        list.removeAllViews()
        val pad = (16 * resources.displayMetrics.density).toInt()
        // The filter matches case-insensitively within the title; for example, "lake" matches
        // "Upper Lake Trail". Rows without a title show only while the filter is blank.
        val shown = items.filter { filter.isBlank() || it.title?.contains(filter, ignoreCase = true) == true }
            .let { val limit = args.getInt(ARG_LIMIT); if (limit > 0) it.take(limit) else it }
        shown.forEach { snippet ->
            list.addView(TextView(list.context).apply {
                text = snippet.title
                setPadding(pad, pad, pad, pad)
                setOnClickListener { listener?.onOoiClicked(this@OoiListFragment, snippet) }
                setOnLongClickListener {
                    // The long press is consumed in both cases.
                    if (snippet.id in mapIds) confirmDeleteMap(snippet) else listener?.onOoiLongClicked(this@OoiListFragment, snippet)
                    true
                }
            })
        }
        // The empty state appears only when no row passes the filter and limit, and each part
        // appears only if it was set.
        if (shown.isEmpty()) {
            args.getInt(ARG_EMPTY_IMAGE).takeIf { it != 0 }?.let { res -> list.addView(ImageView(list.context).apply { setImageResource(res) }) }
            args.getString(ARG_EMPTY_MESSAGE)?.let { message -> list.addView(TextView(list.context).apply { text = message; setPadding(pad, pad, pad, pad) }) }
        }
    }

    /** Asks before deleting a saved offline map region, then removes it from the device and the list. */
    private fun confirmDeleteMap(snippet: OoiSnippet) {
        val context = requireContext().applicationContext
        AlertDialog.Builder(requireContext())
            .setTitle(snippet.title)
            .setMessage(com.zendelix.alpeadriatrail.R.string.alert_delete_offline_map_text)
            .setNegativeButton(com.zendelix.alpeadriatrail.R.string.cancel, null)
            .setPositiveButton(com.zendelix.alpeadriatrail.R.string.ok) { _, _ ->
                BaseRequest.of {
                    val repository = RepositoryManager.instance(context).offlineMaps
                    // The repository entry is deleted only if it loads, but the store entry is
                    // removed either way. The list then reloads only if its view still exists.
                    repository.loadBlocking(snippet.id)?.let { repository.deleteBlocking(it) }
                    OfflineMapStore.remove(context, snippet.id)
                }.async { if (list != null) load() }
            }
            .show()
    }

    companion object {
        private const val ARG_EMBEDDED = "embedded"
        private const val ARG_SWIPE = "swipe_refresh"
        private const val ARG_FILTER = "shows_filter"
        private const val ARG_CONTENT = "offline_content"
        private const val ARG_MAPS = "offline_maps"
        private const val ARG_MAX = "max_items"
        private const val ARG_LIMIT = "limit"
        private const val ARG_EMPTY_IMAGE = "empty_image"
        private const val ARG_EMPTY_MESSAGE = "empty_message"

        @JvmStatic
        fun builder() = Builder()
    }
}
