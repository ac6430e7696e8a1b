/*
 * Shows a community feed as a vertical list of feed cards. Builder puts the query, an enabled flag
 * and display settings into the fragment arguments. onViewCreated starts a load when no page is
 * held yet. setPagerData stores the page, redraws the adapter and reports it to a parent fragment
 * that implements the listener. The adapter reads the stored page for its row count and rows, and
 * each card opens the author's profile or the item's content when tapped.
 */
package wf

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dates.DateFormatterFactory
import app.navigation.FragmentUtils
import app.pager.PagerData
import app.settings.AppSettings
import app.ui.UserProfileFragment
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.FeedItem
import feed.view.FeedItemView
import xf.SocialFeedQueryHolder

/** A community feed: the items of its query as feed cards; changes go to the parent's listener. */
class FeedFragment : Fragment() {

    /**
     * Only the parent fragment is asked for this listener, not the activity. A parent that does
     * not implement it gets no callback.
     */
    interface OnFeedItemsChangedListener {
        fun onFeedItemsChanged(fragment: FeedFragment, pagerData: PagerData<FeedItem>?)
    }

    /** How the feed is shown: [showIds] adds the content ids to each card (developer mode). */
    data class Settings(val showIds: Boolean) : java.io.Serializable

    class Builder {
        private val args = Bundle()

        fun query(query: SocialFeedQueryHolder) = apply { args.putParcelable(ARG_QUERY, query) }
        fun enabled(enabled: Boolean) = apply { args.putBoolean(ARG_ENABLED, enabled) }
        fun settings(settings: Settings) = apply { args.putSerializable(ARG_SETTINGS, settings) }
        fun build() = FeedFragment().also { it.arguments = args }
    }

    /**
     * Null until a load finishes or setPagerData is called from outside. The field outlives the
     * view, so a recreated view shows the page it already holds.
     */
    private var pagerData: PagerData<FeedItem>? = null
    private val adapter = FeedAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@FeedFragment.adapter
            // The list is enabled unless the builder set the flag to false.
            isEnabled = requireArguments().getBoolean(ARG_ENABLED, true)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A page kept from an earlier view, for example after coming back from the back stack, is
        // shown again without a second request.
        if (pagerData == null) load()
    }

    /** Runs the feed's query; a failed load shows nothing loaded (no page). */
    private fun load() {
        @Suppress("DEPRECATION")
        val query = requireArguments().getParcelable<SocialFeedQueryHolder>(ARG_QUERY)?.query ?: return
        // The reply is dropped when the view is gone by then, so a late answer never touches a
        // destroyed list. A null result becomes an empty item list.
        OAX(requireContext()).community().social().loadFeed(query).async { items ->
            if (view != null) setPagerData(PagerData(null, items.orEmpty(), items, items?.let { 0 }))
        }
    }

    /** Shows the loaded page(s) of the feed and tells the listener. */
    fun setPagerData(data: PagerData<FeedItem>?) {
        pagerData = data
        adapter.notifyDataSetChanged()
        (parentFragment as? OnFeedItemsChangedListener)?.onFeedItemsChanged(this, data)
    }

    private inner class FeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Returns zero rows while no page is set, so the !! in onBindViewHolder is never reached
         * with null.
         */
        override fun getItemCount() = pagerData?.items()?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(FeedItemView(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView as FeedItemView
            // The settings are read again on every bind. Missing settings hide the ids.
            val settings = arguments?.getSerializable(ARG_SETTINGS) as? Settings
            view.setDebugShowIds(settings?.showIds == true)
            val item = pagerData!!.items()[position]
            view.bind(OAX(view.context), childFragmentManager, OAGlide.with(this@FeedFragment),
                DateFormatterFactory.build(view.context), item)
            view.setOnAuthorClickListener {
                item.header?.chronicleActor?.let { FragmentUtils.push(this@FeedFragment, UserProfileFragment.newInstanceForAuthor(it)) }
            }
            // A tap on the card and a tap on its comment button do the same thing. An item without
            // content ignores both.
            val openContent = View.OnClickListener { item.content?.let { FragmentUtils.open(this@FeedFragment, it) } }
            view.setOnFeedItemClickListener(openContent)
            view.setOnCommentClickListener(openContent)
        }
    }

    companion object {
        private const val ARG_QUERY = "feed_query"
        private const val ARG_ENABLED = "feed_enabled"
        private const val ARG_SETTINGS = "feed_settings"

        @JvmStatic
        fun builder() = Builder()

        @JvmStatic
        fun defaultSettings(context: Context, query: SocialFeedQueryHolder): Settings =
            Settings(AppSettings.getInstance(context.applicationContext as Application).isDeveloperModeEnabled())
    }
}
