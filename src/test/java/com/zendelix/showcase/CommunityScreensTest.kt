package com.zendelix.showcase

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.pager.PagerData
import app.snippet.ContentListFragment
import app.ui.DiscoverTabsFragment
import app.ui.PeopleSearchFragment
import app.ui.TeamActivitiesFragment
import app.userpicker.UserPickerFragment
import app.viewmodel.TeamActivityViewModel
import app.viewmodel.UserPickerViewModel
import com.google.android.material.tabs.TabLayout
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.SnippetFeedItem
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.showcase.EditFormsTest.Companion.host
import com.zendelix.showcase.EditFormsTest.Companion.idle
import feed.view.FeedItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.discover.DiscoverCommunityFragment
import wf.FeedFragment

/** Discover tabs with the community feed, people search, team activities and the user picker. */
@RunWith(RobolectricTestRunner::class)
class CommunityScreensTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startBackend() {
            TestBackend.start()
        }
    }

    @Before
    fun freshSdk() {
        OA.sharedConfiguration = null
        RepositoryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        OAX(RuntimeEnvironment.getApplication()).community().user().logout().sync()
    }

    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun communityFeedShowsCardsAndRecommendationsOnlyWhileTheFeedIsEmpty() {
        val community = host(DiscoverCommunityFragment())
        val feed = community.childFragmentManager.findFragmentByTag("feed_fragment") as FeedFragment
        val recommendations = community.childFragmentManager.findFragmentByTag("recommendations_fragment")!!
        assertTrue(recommendations.isHidden)

        feed.setPagerData(PagerData(null, emptyList(), null, 1))
        idle()
        assertFalse(recommendations.isHidden)

        val item: FeedItem = SnippetFeedItem.builder().displayType(FeedItem.DisplayType.DEFAULT)
            .header(FeedItem.Header.builder().chronicleActor(Author.builder().id("u1").name("Anna Alp").build()).actionTitle("went hiking").build())
            .build()
        feed.setPagerData(PagerData(null, listOf(item), null, 1))
        idle()
        assertTrue(recommendations.isHidden)
        val list = feed.requireView() as RecyclerView
        layout(list)
        val card = list.getChildAt(0) as FeedItemView
        assertTrue(texts(card).containsAll(listOf("Anna Alp", "went hiking")))

        // Nothing loaded yet (no page) is not an empty feed.
        feed.setPagerData(PagerData(null, emptyList(), null, null))
        idle()
        assertTrue(recommendations.isHidden)
    }

    @Test
    fun discoverTabsStartOnTheDiscoverPage() {
        val tabs = host(DiscoverTabsFragment())
        val tabLayout = tabs.requireView().findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf(DiscoverTabsFragment.DISCOVER_PAGE_FRAGMENT, DiscoverTabsFragment.COMMUNITY_FRAGMENT),
            (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!!.tag })
        assertEquals(0, tabLayout.selectedTabPosition)
        assertFalse(tabs.discoverFragment!!.isHidden)
        // Not checked: hiding the community page and sending a signed-out user back to tab 0 wait
        // for AppSettings to publish the signed-out state, which it does not yet.
    }

    @Test
    fun peopleSearchShowsRecommendationsAndOpensTheResultsOnAQuery() {
        val search = host(PeopleSearchFragment.newInstance())
        val results = search.childFragmentManager.findFragmentByTag("search_results_fragment") as ContentListFragment
        assertNotNull(search.childFragmentManager.findFragmentByTag("recommendations_fragment"))
        assertTrue(results.isHidden)
        search.onSearchQueryChanged("anna")
        idle()
        assertFalse(results.isHidden)
    }

    @Test
    fun teamActivitiesAreSortedIntoJoinedAndInvitations() {
        val screen = host(TeamActivitiesFragment.create())
        fun activity(id: String, vararg permissions: Permission) =
            TeamActivity.builder().id(id).meta(Meta.builder().permissions(permissions.toList()).build()).build()
        val model = ViewModelProvider(screen)[TeamActivityViewModel::class.java]
        (model.teamActivities() as MutableLiveData).value = listOf(
            activity("member", Permission.EDIT), activity("invited", Permission.VIEW_OF),
            activity("both", Permission.VIEW_OF, Permission.EDIT), activity("other"),
        )
        idle()
        fun ids(tag: String): List<String>? {
            val section = screen.childFragmentManager.findFragmentByTag(tag) as ContentListFragment
            return section.childFragmentManager.findFragmentByTag("content_list")!!.requireArguments().getStringArrayList("list_ids")
        }
        assertEquals(listOf("member", "both"), ids("joined_fragment"))
        assertEquals(listOf("invited"), ids("invited_fragment"))
        assertEquals(emptyList<String>(), ids("created_fragment"))
    }

    @Test
    fun userPickerReturnsThePickedUsersButNeverAnExistingOne() {
        val picker = host(UserPickerFragment.newInstance(listOf("u2"), com.zendelix.navigation.R.string.buddybeacon_send_my_beacon))
        var picked: Array<String>? = null
        picker.parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", picker.requireActivity()) { _, result: Bundle ->
            picked = result.getStringArray("selected_user_ids")
        }
        val model = ViewModelProvider(picker)[UserPickerViewModel::class.java]
        (model.suggestions() as MutableLiveData).value = listOf(
            UserSuggestion.builder().id("u1").firstName("Anna").lastName("Alp").build(),
            UserSuggestion.builder().id("u2").firstName("Bert").lastName("Berg").build(),
        )
        idle()
        val list = picker.requireView().findViewById<RecyclerView>(R.id.suggestion_list)
        layout(list)
        assertEquals(2, list.childCount)
        // The "results" header sits above the first row only.
        assertTrue(list.layoutManager!!.getTopDecorationHeight(list.getChildAt(0)) > 0)
        assertEquals(0, list.layoutManager!!.getTopDecorationHeight(list.getChildAt(1)))

        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        idle()
        picker.requireView().findViewById<View>(R.id.done_button).performClick()
        idle()
        assertEquals(listOf("u1"), picked?.toList())
    }
}
