/*
 * Shows snippets in a recycler grid whose settings live in a ListConfig kept in the fragment's
 * arguments. reload picks a load from the config (filter search, content query, repository query,
 * offline downloads, or given ids or basket items) and runs it off the main thread. Only the
 * newest answer is shown, with limit, empty state and auto-hide applied, and it is then reported
 * to the host. With menus configured, long presses mark rows and open an action mode whose entries
 * act on the marked items and reload.
 */
package app.snippet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.pager.PagerData
import app.query.BaseHolder
import app.query.ListQuery
import app.query.Query
import app.query.RepositoryQueryHolder
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import java.io.File
import lists.ListFragmentBase
import query.FilterQueryHolder
import se.OfflineMapStore
import views.EmptyState
import widgets.EmptyStateView

/**
 * A list of content snippets. What it shows and how is set with a [ListConfig] kept in the
 * arguments; taps go to the parent fragment (or activity) when it is an [OoiListListener].
 */
class SnippetListFragment : ListFragmentBase() {

    /** Optional callbacks of the hosts; each host implements the ones it needs. */
    interface OoiListListener {
        /**
         * All callbacks have empty defaults; a row tap calls onSnippetClick, onSnippetSelected,
         * onOoiSnippetClick and openSnippet in that order.
         */
        fun onSnippetClick(fragment: SnippetListFragment, item: OoiSnippet) {}
        fun onSnippetSelected(fragment: SnippetListFragment, snippet: OoiSnippet) {}
        fun openSnippet(fragment: SnippetListFragment, snippet: OoiSnippet) {}
        fun onOoiSnippetClick(fragment: SnippetListFragment, snippet: OoiSnippet) {}
        fun onSnippetListClosed(fragment: SnippetListFragment, item: OoiSnippet) {}
        fun onListLoaded(listFragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>) {}
    }

    /**
     * Told of each load's data, by the parent fragment or else the activity, right after
     * OoiListListener.
     */
    interface PagerDataListener {
        fun onPagerDataReady(sender: SnippetListFragment, pagerData: PagerData<OoiSnippet>)
    }

    /** Settings of a list, stored in a bundle so they survive recreation. */
    class ListConfig(private val args: Bundle = Bundle()) {
        /** Objects that cannot go into a bundle (SDK queries, empty states); kept while the config lives. */
        private var extras: MutableMap<String, Any?> = HashMap()

        /**
         * Routes each value by type. null removes the key, a list is stored as strings, and an
         * empty state is split into an image key and a message key. Any other type goes to extras,
         * which the bundle does not keep.
         */
        private fun put(key: String, value: Any?) = apply {
            when (value) {
                null -> args.remove(key)
                is Int -> args.putInt(key, value)
                is Boolean -> args.putBoolean(key, value)
                is String -> args.putString(key, value)
                is IntArray -> args.putIntArray(key, value)
                is Query -> args.putParcelable(key, value)
                is List<*> -> args.putStringArrayList(key, ArrayList(value.map { it?.toString() }))
                is EmptyState -> args.putInt("${key}_image", value.image).also { args.putString("${key}_message", value.message) }
                else -> extras[key] = value
            }
        }

        fun background(color: Int) = put(BACKGROUND, color)
        fun backgroundColor(color: Int) = background(color)
        fun setBackgroundColor(color: Int) = background(color)
        fun clickable(clickable: Boolean) = put("clickable", clickable)
        fun columns(columns: Int) = put(COLUMNS, columns)
        fun gridColumns(columns: Int) = columns(columns)
        fun rows(rows: Int) = put("rows", rows)
        fun compact() = put("compact", true)
        fun defaults() = put(PAGE_SIZE, DEFAULT_PAGE_SIZE).put(COLUMNS, 1).put(DIVIDER, true)
        fun setDefaults() = defaults()
        fun setMinimal() = defaults().put(DIVIDER, false).put("show_header", false)
        fun flags(hidePin: Boolean, splitColumns: Boolean) = put("hide_pin", hidePin).put("split_columns", splitColumns)
        fun horizontal() = put(HORIZONTAL, true)
        fun orientation(orientation: Int) = put(HORIZONTAL, orientation == RecyclerView.HORIZONTAL)
        fun mode(mode: Int) = put("mode", mode)
        fun ids(ids: List<String?>) = put(IDS, ids)
        fun withIds(ids: List<String?>) = ids(ids)
        fun setOoiId(id: String?) = put("ooi_id", id)
        fun itemPadding(padding: Int) = put("item_padding", padding)
        fun itemStyle(style: Int) = put(STYLE, style)
        fun style(style: Int) = itemStyle(style)
        fun setLayout(layout: Int) = itemStyle(layout)
        fun limit(limit: Int) = put(LIMIT, limit)
        fun pageSize(size: Int) = put(PAGE_SIZE, size)
        fun setPageSize(size: Int) = pageSize(size)
        fun pagingEnabled(enabled: Boolean) = put("paging", enabled)
        fun refreshEnabled(enabled: Boolean) = put("refresh", enabled)
        fun swipeRefresh(enabled: Boolean, showProgress: Boolean) = refreshEnabled(enabled).put("refresh_progress", showProgress)
        /**
         * Menu resources inflated into the action mode; a non-empty set turns on marking rows by
         * long press.
         */
        fun menus(vararg menus: Int) = put(MENUS, menus)
        fun setMenu(menu: Int) = menus(menu)
        /**
         * Only an EmptyState is split into image and message; other objects land in extras, where
         * onCreateView does not look.
         */
        fun emptyState(emptyState: Any?) = put(EMPTY_STATE, emptyState)
        fun setEmptyState(emptyState: Any?) = emptyState(emptyState)
        fun setAutoHideIfEmpty(autoHide: Boolean) = put(AUTO_HIDE, autoHide)
        fun setSelectable(selectable: Boolean) = put("selectable", selectable)
        fun setShowFilter(show: Boolean) = put("show_filter", show)
        fun setShowSearch(show: Boolean) = put("show_search", show)
        fun showDivider(show: Boolean) = put(DIVIDER, show)
        fun showDividers(show: Boolean) = showDivider(show)
        fun showFooter(show: Boolean) = put("show_footer", show)
        fun showHeader(show: Boolean) = put("show_header", show)
        fun showMap(show: Boolean) = put("show_map", show)
        fun showMoreButton(show: Boolean) = put("show_more", show)
        fun showOptions(show: Boolean, showShare: Boolean) = put("show_options", show).put("show_share", showShare)
        fun showTitle(show: Boolean) = put("show_title", show)

        /** A [Query] goes into the arguments; an SDK query object is kept with the config. */
        fun query(query: Any?) = put(QUERY, query)
        fun setQuery(query: Query?) = query(query)
        fun dataSource(holder: BaseHolder) = query(holder)
        fun filterQuery(filterQuery: FilterQueryX) = query(FilterQueryHolder(filterQuery))
        fun setRepositoryQuery(query: RepositoryQuery?) = query(query?.let { RepositoryQueryHolder(it) })
        fun repositoryQuery(query: Any?) = query(query)
        fun limitedRepositoryQuery(query: Any?, limit: Int) = query(query).limit(limit)
        /**
         * A null list clears the query; otherwise reload shows the ListQuery's items without a
         * request.
         */
        fun setSnippets(snippets: List<OoiSnippet>?) = query(snippets?.let { ListQuery(it) })

        /** Downloaded content: contents and/or maps, at most [limit]. */
        fun downloadsQuery(withOois: Boolean, withMaps: Boolean, limit: Int) =
            put("downloads_maps", withMaps).put("downloads_oois", withOois).limit(limit)

        /**
         * Stores the type by its enum name, which downloads turns back into the type with valueOf.
         */
        fun downloadedOoisQuery(downloaded: Boolean, own: Boolean, starred: Boolean, type: OoiType, recorded: Boolean, limit: Int) =
            put("downloaded", downloaded).put("own", own).put("starred", starred).put("ooi_type", type.name)
                .put("recorded", recorded).limit(limit)

        /**
         * Uses the untyped getParcelable, which is deprecated on newer platforms; returns null
         * when no Query was stored.
         */
        @Suppress("DEPRECATION")
        fun getQuery(): Query? = args.getParcelable(QUERY)
        fun toQuery(): Query? = getQuery()
        /**
         * Returns a copy, so a built fragment and this config do not share one bundle.
         */
        fun toBundle(): Bundle = Bundle(args)

        /**
         * The fragment gets a copy of the arguments but shares the extras map with this config.
         */
        fun build(): SnippetListFragment = SnippetListFragment().also {
            it.arguments = toBundle()
            it.extras = extras
        }

        fun create(): SnippetListFragment = build()

        internal fun int(key: String, default: Int) = args.getInt(key, default)
        internal fun bool(key: String, default: Boolean) = args.getBoolean(key, default)
        internal fun string(key: String): String? = args.getString(key)
        internal fun extra(key: String) = extras[key]
    }

    /**
     * Filled only by ListConfig.build; a fragment created from its arguments alone has none.
     */
    private var extras: Map<String, Any?> = emptyMap()
    private var recycler: RecyclerView? = null
    private var emptyView: EmptyStateView? = null
    /**
     * A long press marks a row only when the list has menus; taps go through onItemClick.
     */
    private val adapter = SnippetAdapter { onItemClick(it) }.apply { onLongClick = { if (menus.isNotEmpty()) toggleSelection(it) } }
    /**
     * Items given by setSnippets; reload shows them when there is neither a request nor a
     * ListQuery.
     */
    private var snippets: List<OoiSnippet> = emptyList()
    /**
     * Ids of marked rows in marking order; the set holds each id once.
     */
    private val selected = LinkedHashSet<String>()
    private var checkmarks: SnippetCheckmarkDecoration? = null
    /** Shows the list's menus while rows are marked. */
    private var actionMode: ActionMode? = null
    private val menus get() = arguments?.getIntArray(MENUS) ?: IntArray(0)
    /** Counts the loads started, so that only the answer of the latest one is shown. */
    private var loads = 0

    /**
     * A new config over the current arguments on each access; this fragment's extras are not part
     * of it.
     */
    private val config get() = configFromBundle(arguments)

    private fun listener(): OoiListListener? = (parentFragment as? OoiListListener) ?: (activity as? OoiListListener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = config
        val horizontal = c.bool(HORIZONTAL, false)
        val empty = EmptyStateView(inflater.context).apply {
            visibility = View.GONE
            // Message and image come from the keys the EmptyState was split into; with none set,
            // the text is null and no image is drawn.
            text.text = c.string("${EMPTY_STATE}_message")
            text.setCompoundDrawablesWithIntrinsicBounds(0, c.int("${EMPTY_STATE}_image", 0), 0, 0)
        }
        emptyView = empty
        // A horizontal list spans "rows" rows and a vertical one COLUMNS columns; maxOf keeps the
        // span at least 1. The recycler goes in at index 0, below the empty view.
        return FrameLayout(inflater.context).apply { addView(empty) }.also { root -> root.addView(RecyclerView(inflater.context).also { list ->
            list.layoutManager = GridLayoutManager(inflater.context, maxOf(1, if (horizontal) c.int("rows", 1) else c.int(COLUMNS, 1)),
                if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
            // Set before the adapter is attached, so every row created later uses it.
            adapter.style = c.int(STYLE, 0)
            list.adapter = adapter
            c.int(BACKGROUND, 0).takeIf { it != 0 }?.let { list.setBackgroundResource(it) }
            recycler = list
        }, 0) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reload()
    }

    override fun onDestroyView() {
        // Ending the action mode also clears the marks, through onDestroyActionMode.
        actionMode?.finish()
        recycler = null
        emptyView = null
        checkmarks = null
        super.onDestroyView()
    }

    /** Loads again what the configured query holds; a list without a query shows its given items. */
    fun reload() {
        // The loading state ends in show, on both the immediate path and the async path.
        setLoading(true)
        val request = request(requireContext().applicationContext)
        if (request == null) {
            // Without a request, a ListQuery's items win over snippets given by setSnippets; the
            // same list is passed on as the response.
            val items = (config.getQuery() as? ListQuery)?.items ?: snippets
            show(items, items)
            return
        }
        // Each load takes a new number. An answer whose number is no longer the newest, or that
        // arrives after the view is gone, is dropped; if loads 3 and 4 both run, only 4 is shown.
        // A null answer shows an empty list.
        val load = ++loads
        request.async { items -> if (load == loads && view != null) show(items.orEmpty(), items) }
    }

    /**
     * The load of a search (filter query), of a local repository query, of a content query, of what is
     * saved offline, of the given ids or of the items of the list (basket) named by "ooi_id"; null when
     * the config names none of them.
     */
    private fun request(context: Context): BaseRequest<List<OoiSnippet>>? {
        val query = config.getQuery()
        // The search is used only when the query's type is FILTER and it is a FilterQueryHolder.
        val filter = if (query?.type == Query.Type.FILTER) (query as? FilterQueryHolder)?.filterQuery else null
        val givenIds = arguments?.getStringArrayList(IDS)?.filterNotNull()
        val listId = arguments?.getString("ooi_id")
        val manager = RepositoryManager.instance(context)
        // The first matching case wins, in this order: filter search, content query in extras,
        // repository query, downloads, then given ids or basket. A filter query therefore hides
        // any ids set as well.
        return when {
            filter != null -> OAX(context).search().search(filter)
            extras[QUERY] is ToursContentQuery -> OAX(context).communityX().social().loadTours(extras[QUERY] as ToursContentQuery)
            // Loads the ids the repository query matches, then each object by id, keeping those
            // that are snippets; a missing repository gives an empty list.
            query is RepositoryQueryHolder -> BaseRequest.of {
                val repository = repository(manager)
                repository?.loadIds(query.repositoryQuery, null)?.syncResult()?.getOrThrow().orEmpty()
                    .mapNotNull { repository?.loadBlocking(it) as? OoiSnippet }
            }
            isDownloads() -> BaseRequest.of { downloads(context, manager) }
            givenIds != null || listId != null -> BaseRequest.of {
                // Given ids win over the basket; a basket that cannot be loaded gives no ids.
                val ids = givenIds ?: manager.baskets.loadBlocking(listId!!)?.items.orEmpty().mapNotNull { it.id }
                // Each id is looked up in the local repositories in turn, and the first snippet
                // found wins. Ids found nowhere locally are fetched in one remote call.
                val local = ids.associateWith { id -> manager.repositories().firstNotNullOfOrNull { it.loadBlocking(id) as? OoiSnippet } }
                val remote = OAX(context).contents().loadSnippets(ids.filter { local[it] == null }).syncResult().getOrThrow()
                // Results follow the order of the ids; an id found neither locally nor remotely is
                // left out.
                ids.mapNotNull { id -> local[id] ?: remote.firstOrNull { it.id == id } }
            }
            else -> null
        }
    }

    /** Whether the list shows what is saved offline (maps and/or contents). */
    private fun isDownloads() = config.bool("downloads_maps", false) || config.bool("downloads_oois", false) || config.bool("downloaded", false)

    /**
     * The saved offline maps and/or contents the config names; only contents of "ooi_type" where it
     * names one, the planned tours ("recorded") apart from the others.
     */
    private fun downloads(context: Context, manager: RepositoryManager): List<OoiSnippet> {
        val c = config
        val type = c.string("ooi_type")?.let { OoiType.valueOf(it) }
        // Only complete offline maps that the repository also holds become snippets, with their id
        // and title.
        val maps = if (!c.bool("downloads_maps", false)) emptyList() else OfflineMapStore.getLiveMaps(context).value?.maps.orEmpty()
            .filter { it.isComplete }.mapNotNull { manager.offlineMaps.loadBlocking(it.id) }
            .map { OtherSnippet.builder().id(it.id).title(it.title).build() }
        val offline = manager.offlineContents
        // Either downloads_oois or downloaded turns contents on; duplicates by id are dropped.
        val contents = if (!c.bool("downloads_oois", false) && !c.bool("downloaded", false)) emptyList() else
            offline.refreshCachedIds().mapNotNull { offline.loadBlocking(it) }.distinctBy { it.id }
                .filter { type == null || (it.type == type && (it.get("plan") == true) == c.bool("recorded", false)) }
                .map { it.asSnippet() }
        return maps + contents
    }

    /** Shows [items] instead of what the query delivered; the listener hears only of loads. */
    fun setSnippets(items: List<OoiSnippet>?) {
        snippets = items ?: emptyList()
        // Passes loaded = false, so the listeners are not told; the items are still cut to the
        // limit.
        show(snippets, null, false)
    }

    /** Shows [items]; a load reports [response], the answer it got (null when it failed), to the listeners. */
    private fun show(items: List<OoiSnippet>, response: Any?, loaded: Boolean = true) {
        val limit = config.int(LIMIT, 0)
        // With limit 5 and 8 items, only the first 5 are shown; a limit of 0 or less shows all.
        val shown = if (limit > 0) items.take(limit) else items
        adapter.setItems(shown)
        setLoading(false)
        // The list hides when empty only with auto-hide on; the empty view shows only when a
        // message was set.
        recycler?.visibility = if (shown.isEmpty() && config.bool(AUTO_HIDE, false)) View.GONE else View.VISIBLE
        emptyView?.visibility = if (shown.isEmpty() && config.string("${EMPTY_STATE}_message") != null) View.VISIBLE else View.GONE
        if (!loaded) return
        // The listeners get the shown items after the limit. The last argument is 0 when there was
        // an answer and null when there was none.
        val data = PagerData<OoiSnippet>(null, shown, response, if (response == null) null else 0)
        listener()?.onListLoaded(this, data)
        (parentFragment as? PagerDataListener ?: activity as? PagerDataListener)?.onPagerDataReady(this, data)
    }

    private fun onItemClick(snippet: OoiSnippet) {
        if (!config.bool("clickable", true)) return
        // While the action mode is open, a tap only toggles the mark and the host is not told.
        if (actionMode != null) return toggleSelection(snippet)
        // A selectable list marks the row and still tells the host.
        if (config.bool("selectable", false)) toggleSelection(snippet)
        listener()?.run {
            onSnippetClick(this@SnippetListFragment, snippet)
            onSnippetSelected(this@SnippetListFragment, snippet)
            onOoiSnippetClick(this@SnippetListFragment, snippet)
            openSnippet(this@SnippetListFragment, snippet)
        }
    }

    /** A selectable list marks a tapped row with a checkmark, or takes the mark away again. */
    private fun toggleSelection(snippet: OoiSnippet) {
        // A snippet without an id cannot be marked.
        val id = snippet.id ?: return
        // remove returns false when the id was not marked, so the same call both adds and removes
        // a mark.
        if (!selected.remove(id)) selected.add(id)
        showMarks()
    }

    /** Draws the marks; a list with menus shows them while rows are marked. */
    private fun showMarks() {
        // With menus, the mode ends when the last mark goes and starts with the first one; when
        // host() gives null, no mode starts.
        if (menus.isNotEmpty() && selected.isEmpty()) actionMode?.finish()
        if (menus.isNotEmpty() && selected.isNotEmpty() && actionMode == null) actionMode = host()?.beginActionMode(MarkedRowsMenus())
        val list = recycler ?: return
        // Swaps the old decoration for one holding the current ids, so the checkmarks match the
        // marked set.
        checkmarks?.let { list.removeItemDecoration(it) }
        checkmarks = SnippetCheckmarkDecoration(list.context, selected.toTypedArray()).also { list.addItemDecoration(it) }
    }

    /** The repository the list's query reads. */
    private fun repository(manager: RepositoryManager): Repository<*>? =
        (config.getQuery() as? RepositoryQueryHolder)?.let { query -> manager.repositories().firstOrNull { it.type == query.repositoryQuery.mType } }

    /** The list's menus act on the marked rows: Delete (confirmed), Bookmark, Rename and Remove from account. */
    private inner class MarkedRowsMenus : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Every configured menu resource is inflated into the one mode menu.
            menus.forEach { mode.menuInflater.inflate(it, menu) }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Copies the ids now, because ending the mode clears the marked set before the
            // deferred work runs.
            val ids = selected.toList()
            val context = requireContext().applicationContext
            when (item.itemId) {
                // Deleting waits for confirmation; cancel leaves the marks in place.
                R.id.item_delete -> AlertDialog.Builder(requireContext()).setMessage(R.string.alert_delete_marked_text)
                    .setPositiveButton(android.R.string.ok) { _, _ -> act(ids) { manager, id -> delete(context, manager, id) } }
                    .setNegativeButton(android.R.string.cancel, null).show()
                // Bookmarking adds each id to the MY_MAP basket.
                R.id.item_bookmark -> act(ids) { manager, id ->
                    manager.baskets.updateItems(BasketsRepository.BasketId.MY_MAP.localId, BasketsRepository.Utils.BasketOp.ADD, id).sync()
                }
                // Asks for each id in turn, with the menu entry's text as the dialog title.
                R.id.item_rename -> rename(ids, item.title)
                R.id.item_remove_from_account -> act(ids) { manager, id ->
                    deleteDownload(context, manager, id)
                    // The user's own synced copy goes too; the next sync deletes it on the backend.
                    manager.repositories().forEach { repository ->
                        @Suppress("UNCHECKED_CAST")
                        (repository as Repository<Any>).loadBlocking(id)?.let { repository.deleteBlocking(it) }
                    }
                }
                else -> return false
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clearing and redrawing here removes every checkmark, whichever path ended the mode.
            actionMode = null
            selected.clear()
            showMarks()
        }
    }

    /** Runs [action] on each of [ids] off the main thread, then ends the marking and loads the list again. */
    private fun act(ids: List<String>, action: (RepositoryManager, String) -> Unit) {
        val manager = RepositoryManager.instance(requireContext())
        // The actions run off the main thread in id order. Once they are done, if the view is
        // still there, the mode ends and the list loads again.
        BaseRequest.of { ids.forEach { action(manager, it) } }.async {
            if (view != null) {
                actionMode?.finish()
                reload()
            }
        }
    }

    /** Asks for a new title of each of the saved offline maps [ids] in turn, and stores it. */
    private fun rename(ids: List<String>, title: CharSequence?) {
        val id = ids.firstOrNull() ?: return
        // Takes the current title from the shown row with that id, if there is one.
        val row = (0 until adapter.itemCount).mapNotNull { adapter.getItem(it) }.firstOrNull { it.id == id }
        val edit = EditText(requireContext()).apply { setText(row?.title) }
        AlertDialog.Builder(requireContext()).setTitle(title).setView(edit)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newTitle = edit.text.toString()
                act(listOf(id)) { manager, mapId ->
                    val maps = manager.offlineMaps
                    // Renames only an offline map with that id, writing the new title through its
                    // sync engine.
                    maps.loadBlocking(mapId)?.let { maps.syncEngine.update(mapId, maps.dbJson.asJson(it.newBuilder().title(newTitle).build()), null) }
                }
                // Opens the next dialog right after OK, while this rename runs in the background;
                // cancel stops the chain.
                rename(ids.drop(1), title)
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Removes the saved offline map or content [id] from the device, with its files. */
    private fun deleteDownload(context: Context, manager: RepositoryManager, id: String) {
        // A saved map is removed from the repository and from the offline map store.
        manager.offlineMaps.loadBlocking(id)?.let {
            manager.offlineMaps.deleteBlocking(it)
            OfflineMapStore.remove(context, id)
        }
        val offline = manager.offlineContents
        // Matches content entries by the id field in their stored JSON, then deletes each one by
        // its local id.
        offline.syncEngine.entries().filter { it.json?.path("id")?.asText() == id }
            .forEach { entry -> offline.loadBlocking(entry.localId)?.let { offline.deleteBlocking(it) } }
        // Files under offline/<id> in the app's files directory go as well.
        File(context.filesDir, "offline/$id").deleteRecursively()
    }

    /** Removes [id] from the list (basket) named by "ooi_id", from the device for a downloads list, else from the repository the query reads. */
    private fun delete(context: Context, manager: RepositoryManager, id: String) {
        val listId = arguments?.getString("ooi_id")
        // For a basket list, the id is removed from the basket only and the object itself stays.
        if (listId != null) {
            manager.baskets.updateItems(listId, BasketsRepository.Utils.BasketOp.REMOVE, id).sync()
            return
        }
        if (isDownloads()) return deleteDownload(context, manager, id)
        @Suppress("UNCHECKED_CAST")
        val repository = repository(manager) as? Repository<Any> ?: return
        repository.loadBlocking(id)?.let { repository.deleteBlocking(it) }
    }

    /** This list has no header row. */
    fun getListHeader(): View? = null

    companion object {
        private const val QUERY = "list_query"
        private const val BACKGROUND = "list_background"
        private const val COLUMNS = "list_columns"
        private const val HORIZONTAL = "list_horizontal"
        private const val IDS = "list_ids"
        private const val STYLE = "list_style"
        private const val LIMIT = "list_limit"
        private const val PAGE_SIZE = "list_page_size"
        private const val MENUS = "list_menus"
        private const val EMPTY_STATE = "list_empty_state"
        private const val AUTO_HIDE = "list_auto_hide"
        private const val DIVIDER = "list_divider"
        private const val DEFAULT_PAGE_SIZE = 20

        @JvmStatic fun builder() = ListConfig()
        @JvmStatic fun newBuilder() = ListConfig()
        @JvmStatic fun newConfig() = ListConfig()
        /**
         * Wraps the bundle without copying it, so reads see later changes; a null bundle gives an
         * empty config.
         */
        @JvmStatic fun configFromBundle(bundle: Bundle?) = ListConfig(bundle ?: Bundle())
        @JvmStatic fun queryFromArguments(bundle: Bundle?) = configFromBundle(bundle)
    }
}
