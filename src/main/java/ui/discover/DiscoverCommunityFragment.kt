/*
 * Puts a social activity feed and a horizontal user-recommendations list into the same container,
 * and shows the recommendations only when the feed reports an empty loaded page. onCreateView
 * first looks up both child fragments by tag, so fragments restored after recreation are reused
 * instead of added twice. It only builds and adds new fragments when this fragment is active. The
 * recommendations are added hidden, and only onFeedItemsChanged toggles them. That callback does
 * nothing until onCreateView has set recommendationsFragment.
 */
package ui.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.ViewBinder
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.showcase.framework.BaseFragment
import app.snippet.ContentListFragment
import app.snippet.SnippetListFragment
import app.query.UserRecommendationsQueryHolder
import app.pager.PagerData
import app.navigation.FragmentUtils
import wf.FeedFragment
import xf.SocialFeedQueryHolder

/**
 * Hosts the community feed and the user recommendations, which are shown while the feed has no items.
 */
class DiscoverCommunityFragment : BaseFragment(), FeedFragment.OnFeedItemsChangedListener {

    /**
     * Reused from the child fragment manager by tag or created in onCreateView.
     */
    private var feedFragment: FeedFragment? = null
    /**
     * Stays null until onCreateView finds or creates it, so feed callbacks before then are
     * ignored.
     */
    private var recommendationsFragment: BaseFragment? = null

    /**
     * Feed callback that decides whether the recommendations are shown.
     */
    override fun onFeedItemsChanged(fragment: FeedFragment, pagerData: PagerData<FeedItem>?) {
        if (!FragmentUtils.isActive(this)) {
            return
        }

        val userRecommendationsFragment = this.recommendationsFragment ?: return

        // Shows only when pager data exists, its item list is non-null and empty, and a page is
        // set; null items or a missing page hide the list.
        if (pagerData != null && pagerData.items()?.isEmpty() == true && pagerData.page() != null) {
            childFragmentManager.beginTransaction().show(userRecommendationsFragment).commit()
        } else {
            childFragmentManager.beginTransaction().hide(userRecommendationsFragment).commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_discover_community, inflater, container)

        // Restored child fragments keep their tag, so this lookup prevents a second feed being
        // stacked in the container.
        feedFragment = childFragmentManager.findFragmentByTag("feed_fragment") as? FeedFragment
        // Both conditions are needed: an existing feed is kept, and nothing is added while
        // inactive.
        if (feedFragment == null && FragmentUtils.isActive(this)) {
            // The feed is built with an activity-type social feed query.
            val feedFragmentQueryHolder = SocialFeedQueryHolder(
                SocialFeedQuery.builder().type(SocialFeedQuery.Type.ACTIVITY).build()
            )
            feedFragment = FeedFragment.builder().query(feedFragmentQueryHolder).enabled(true)
                .settings(FeedFragment.defaultSettings(requireContext(), feedFragmentQueryHolder)).build()

            childFragmentManager.beginTransaction().add(
                R.id.fragment_container,
                feedFragment!!,
                "feed_fragment"
            ).commit()
        }

        // A fragment under this tag that is not a ContentListFragment yields null, so a new one is
        // added.
        recommendationsFragment = childFragmentManager.findFragmentByTag("recommendations_fragment") as? ContentListFragment
        if (recommendationsFragment == null && FragmentUtils.isActive(this)) {
            // One horizontal row with pages of 10 and a cached social recommendations query.
            recommendationsFragment = ContentListFragment.builder()
                .showHeader(false)
                .showTitle(true)
                .title(getString(com.zendelix.navigation.R.string.userRecommendations))
                .expandable(true)
                .listBuilder(
                    SnippetListFragment.builder()
                        .columns(1)
                        .backgroundColor(R.color.oa_gray_background)
                        .pageSize(10)
                        .showDivider(false)
                        .rows(1)
                        .horizontal()
                        .showOptions(true, false)
                        .showMap(false)
                        .showTitle(false)
                        .query(
                            UserRecommendationsQueryHolder(
                                UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL)
                                    .build()
                            ).apply {
                                enableCache(true)
                            }
                        )
                ).build()

            // Added and hidden in one transaction, so the list stays hidden until the feed reports
            // an empty page.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    recommendationsFragment!!,
                    "recommendations_fragment"
                )
                .hide(recommendationsFragment!!)
                .commit()
        }

        return viewBinder.root()
    }

    companion object
}
