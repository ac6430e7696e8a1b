package feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.showcase.framework.BaseFragment
import feedmodel.NewsFeedRequest
import wf.FeedFragment
import xf.SocialFeedQueryHolder

/** The activity feed of one object (e.g. a user's profile), with its title as header or toolbar. */
class NewsFeedFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val title = args.getInt(ARG_TITLE).takeIf { it != 0 }?.let { getString(it) }
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        if (args.getBoolean(ARG_TOOLBAR)) {
            root.addView(Toolbar(inflater.context).apply { this.title = title })
        } else if (title != null) {
            val pad = (16 * resources.displayMetrics.density).toInt()
            root.addView(TextView(inflater.context).apply { text = title; setPadding(pad, pad, pad, 0) })
        }
        root.addView(FrameLayout(inflater.context).apply { id = R.id.fragment_container })
        if (childFragmentManager.findFragmentByTag(TAG_FEED) == null) showFeed()
        return root
    }

    /** Reloads the feed by replacing it with a fresh one. */
    fun refresh() {
        if (view != null && isActive) showFeed()
    }

    private fun showFeed() {
        val query = SocialFeedQueryHolder(SocialFeedQuery.builder().type(SocialFeedQuery.Type.ACTIVITY).build())
        val feed = FeedFragment.builder().query(query).enabled(true)
            .settings(FeedFragment.defaultSettings(requireContext(), query)).build()
        childFragmentManager.beginTransaction().replace(R.id.fragment_container, feed, TAG_FEED).commit()
    }

    companion object {
        private const val ARG_REQUEST = "news_feed_request"
        private const val ARG_TOOLBAR = "show_toolbar"
        private const val ARG_TITLE = "title_res"
        private const val TAG_FEED = "news_feed"

        @JvmStatic
        fun create(request: NewsFeedRequest, showToolbar: Boolean, @StringRes titleRes: Int) = NewsFeedFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_REQUEST, request)
                putBoolean(ARG_TOOLBAR, showToolbar)
                putInt(ARG_TITLE, titleRes)
            }
        }
    }
}
