/*
 * Drives the community screens through MainActivity under Robolectric, with the backend started
 * once for the class and the SDK's statics reset and signed out before each test. Tests sign in
 * themselves where a screen needs a session, then start the activity with ModuleHost and open a
 * screen directly or through the drawer and tabs. ModuleHost.await waits for asynchronous loads
 * before fragments, their arguments and visible texts are checked. RecyclerViews are measured and
 * laid out by hand at a fixed size so that their rows exist as child views. The host and idle
 * helpers come from EditFormsTest's companion.
 */
package com.zendelix.showcase

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.pager.PagerData
import app.settings.AppSettings
import app.snippet.ContentListFragment
import app.snippet.SnippetListFragment
import app.ui.DiscoverTabsFragment
import app.ui.MyPageFragment
import app.ui.PeopleSearchFragment
import app.ui.TeamActivitiesFragment
import app.userpicker.UserPickerFragment
import app.ui.UserProfileFragment
import app.viewmodel.SocialSearchViewModel
import androidx.appcompat.widget.Toolbar
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.screens.ModuleHost
import com.google.android.material.tabs.TabLayout
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.EditFormsTest.Companion.host
import com.zendelix.showcase.EditFormsTest.Companion.idle
import com.zendelix.showcase.buddybeacon.BuddyBeaconNavigation
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.FeedPushNotification
import com.zendelix.sdk.objects.feed.PushToFeedItem
import feed.view.FeedItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wf.FeedFragment

/** Discover tabs with the community feed, people search, team activities and the user picker. */
@RunWith(RobolectricTestRunner::class)
class CommunityScreensTest {

    /**
     * Closes whatever ModuleHost started, after each test.
     */
    @After fun finish() = ModuleHost.finish()

    companion object {
        @BeforeClass @JvmStatic
        fun startBackend() {
            TestBackend.start()
        }
    }

    @Before
    fun freshSdk() {
        // Drops the shared configuration, clears RepositoryManager's private static instance by
        // reflection and signs out, so no session or repository carries over from an earlier test.
        OA.sharedConfiguration = null
        RepositoryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        OAX(RuntimeEnvironment.getApplication()).community().user().logout().sync()
    }

    /**
     * Collects the non-empty texts of visible views, depth-first; an invisible or gone view hides
     * its whole subtree. Each outer call gets a new default list, which the recursion fills.
     */
    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    /**
     * A RecyclerView outside a laid-out window has no row views until it is measured and laid out.
     * An exact 1080 by 1920 size gives it room for its first rows, so getChildAt can find them.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /**
     * Waits until the supplier gives a non-null value, then calls it again for the result, so it
     * must stay non-null once it has become so.
     */
    private fun <T> await(value: () -> T?): T {
        ModuleHost.await { value() != null }
        return value()!!
    }

    private fun module(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /** Signed in (the community page is for signed-in users), discover → community tab: its feed, once loaded. */
    private fun openCommunityFeed(): FeedFragment {
        // Sign-in comes before the activity starts, so the screens find the session from the
        // beginning.
        OAX(RuntimeEnvironment.getApplication()).community().user().login("anna", "anna-pass").sync()!!
        val activity = ModuleHost.start()
        // App settings must be loaded before the tabs are opened.
        ModuleHost.await { AppSettings.getInstance(activity.application).value != null }
        val tabs = ModuleHost.open(activity, DiscoverTabsFragment())
        // Tab 1 is the community tab, by the tab order that discoverTabsStartOnTheDiscoverPage
        // asserts.
        tabs.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        idle()
        val community = tabs.childFragmentManager.findFragmentByTag(DiscoverTabsFragment.COMMUNITY_FRAGMENT)!!
        val feed = community.childFragmentManager.findFragmentByTag("feed_fragment") as FeedFragment
        // The feed fragment's own view is the RecyclerView; the wait ends once its adapter holds
        // at least one item.
        ModuleHost.await { ((feed.requireView() as RecyclerView).adapter?.itemCount ?: 0) > 0 }
        return feed
    }

    @Test
    fun communityFeedShowsUsersActivitiesAndOpensAnAuthorsProfile() {
        val feed = openCommunityFeed()
        val activity = feed.requireActivity() as MainActivity
        val recommendations = feed.requireParentFragment().childFragmentManager.findFragmentByTag("recommendations_fragment")!!
        val list = feed.requireView() as RecyclerView
        // While the feed holds items, the recommendations stay hidden.
        assertTrue(recommendations.isHidden)
        layout(list)
        val card = list.getChildAt(0) as FeedItemView
        // Maps the two seeded display names to their user ids. single requires exactly one of them
        // among the card's texts, and that one is taken as the card's author.
        val users = mapOf("Anna Berger" to "u1", "Marko Novak" to "u2")
        val author = texts(card).single { it in users }
        // Some text on the card starts with "added a ", and the card's texts serve as the failure
        // message.
        assertTrue(texts(card).toString(), texts(card).any { it.startsWith("added a ") })
        // An empty first page shows the recommendations; nothing loaded (no page) is not an empty feed.
        feed.setPagerData(PagerData(null, emptyList(), null, 1))
        idle()
        assertFalse(recommendations.isHidden)
        feed.setPagerData(PagerData(null, emptyList(), null, null))
        idle()
        assertTrue(recommendations.isHidden)
        // The author of the card that was shown opens their profile.
        card.findViewById<View>(R.id.layout_clickable_author).performClick()
        idle()
        val profile = module(activity) as UserProfileFragment
        // The profile opens for the id that belongs to the name shown on the card.
        assertEquals(users[author], profile.requireArguments().getString("user_id"))
    }

    /** A card that showed a content's snippet shows none once it is bound to a message without content. */
    @Test
    fun feedCardBoundToAMessageWithoutContentShowsNoSnippet() {
        val feed = openCommunityFeed()
        val list = feed.requireView() as RecyclerView
        layout(list)
        val card = list.getChildAt(0) as FeedItemView
        val snippets = card.findViewById<android.view.ViewGroup>(R.id.ooi_snippet_container)
        // The first card starts with one snippet view for its content.
        assertEquals(1, snippets.childCount)
        val message = PushToFeedItem.builder().displayType(FeedItem.DisplayType.DEFAULT)
            .feedPushNotification(FeedPushNotification.builder().title("Trail news").build()).build()
        // The list now holds a single message item with no content, on page 0.
        feed.setPagerData(PagerData(null, listOf<FeedItem>(message), null, 0))
        idle()
        layout(list)
        // The row view is reused for the new item, so the earlier bind's snippet has to be removed
        // when the card is rebound.
        assertSame(card, list.getChildAt(0))
        assertTrue(texts(card).contains("Trail news"))
        assertEquals(0, snippets.childCount)
    }

    @Test
    fun anotherUsersProfileShowsTheirData() {
        val activity = ModuleHost.start()
        // Opened signed out, since freshSdk logs out; the profile loads from the id u2 alone.
        val profile = ModuleHost.open(activity, UserProfileFragment.newInstanceById(activity, "u2"))
        val loading = profile.requireView().findViewById<LoadingStateView>(R.id.loading_state)
        // The loading view returns to IDLE once the profile has loaded, and only then is the
        // toolbar read.
        ModuleHost.await { loading.state == LoadingStateView.State.IDLE }
        assertEquals("Marko Novak", profile.requireView().findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun discoverTabsStartOnTheDiscoverPage() {
        // The tabs fragment is hosted through EditFormsTest's helper rather than opened from the
        // drawer.
        val tabs = host(DiscoverTabsFragment())
        val tabLayout = tabs.requireView().findViewById<TabLayout>(R.id.tab_layout)
        // Tags in tab order: the discover page first, then the community tab.
        assertEquals(listOf(DiscoverTabsFragment.DISCOVER_PAGE_FRAGMENT, DiscoverTabsFragment.COMMUNITY_FRAGMENT),
            (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!!.tag })
        assertEquals(0, tabLayout.selectedTabPosition)
        assertFalse(tabs.discoverFragment!!.isHidden)
    }

    /** Signed out, drawer → discover: the community tab leads to the community section, where the user signs in. */
    @Test
    fun discoverCommunityTabLeadsASignedOutUserToSignIn() {
        val activity = ModuleHost.start()
        // performIdentifierAction runs the drawer entry's action as a tap would.
        activity.navigationView.menu.performIdentifierAction(R.id.menu_main_discover, 0)
        idle()
        val tabs = module(activity) as DiscoverTabsFragment
        tabs.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        idle()
        // Signed out, the community tab replaces the module with MyPageFragment; the module's
        // toString is the failure message.
        assertTrue(module(activity).toString(), module(activity) is MyPageFragment)
    }

    @Test
    fun peopleSearchFindsUsersByName() {
        val search = ModuleHost.open(ModuleHost.start(), PeopleSearchFragment.newInstance())
        val results = search.childFragmentManager.findFragmentByTag("search_results_fragment") as ContentListFragment
        // Before any query the recommendations exist and the results list is hidden.
        assertNotNull(search.childFragmentManager.findFragmentByTag("recommendations_fragment"))
        assertTrue(results.isHidden)
        val model = ViewModelProvider(search)[SocialSearchViewModel::class.java]
        // Pushes the query, waits until the view model reports loading done, and returns the
        // result ids in order.
        fun found(query: String): List<String?> {
            search.onSearchQueryChanged(query)
            ModuleHost.await { model.loading().value == false }
            return model.results().value!!.map { it.id }
        }
        assertEquals(listOf("u2"), found("Marko Novak"))
        assertFalse(results.isHidden)
        // A lowercase partial query matches as well, giving u1.
        assertEquals(listOf("u1"), found("anna"))
        // A query that matches nobody yields an empty list.
        assertEquals(emptyList<String>(), found("nobody"))
    }

    /** Signed in, drawer → people: "mar" lists two users, and a tap on one opens that user's profile. */
    @Test
    fun peopleSearchOpensTheTappedUsersProfile() {
        OAX(RuntimeEnvironment.getApplication()).community().user().login("anna", "anna-pass").sync()!!
        val activity = ModuleHost.start()
        activity.navigationView.menu.performIdentifierAction(R.id.menu_main_people, 0)
        idle()
        val search = module(activity) as PeopleSearchFragment
        // Returns the first EditText found depth-first below the given view.
        fun field(view: View): EditText? = view as? EditText
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { field(group.getChildAt(it)) } }
        field(search.requireView())!!.setText("mar")
        val results = search.childFragmentManager.findFragmentByTag("search_results_fragment") as ContentListFragment
        // The result rows sit in a RecyclerView that is the first child of the
        // SnippetListFragment's view; the await keeps asking until that fragment and its list both
        // exist.
        val list = await { (ModuleHost.child(results, SnippetListFragment::class.java)?.view as? android.view.ViewGroup)?.getChildAt(0) as? RecyclerView }
        // Waits until both matches for the query have loaded.
        ModuleHost.await { list.adapter?.itemCount == 2 }
        layout(list)
        (0 until list.childCount).map { list.getChildAt(it) }.single { "Maria Kofler" in texts(it) }.performClick()
        idle()
        val profile = module(activity) as UserProfileFragment
        // Waits for the toolbar to show the tapped user's name before the argument is checked.
        ModuleHost.await { profile.view?.findViewById<Toolbar>(R.id.toolbar)?.title == "Maria Kofler" }
        // The tapped row opens the profile of u3.
        assertEquals("u3", profile.requireArguments().getString("user_id"))
    }

    @Test
    fun teamActivitiesShowTheSignedInUsersSections() {
        OAX(RuntimeEnvironment.getApplication()).community().user().login("anna", "anna-pass").sync()!!
        val screen = ModuleHost.open(ModuleHost.start(), TeamActivitiesFragment.create())
        val loading = screen.requireView().findViewById<LoadingStateView>(R.id.loading_state)
        // Returns null until the section fragment and its content_list child both exist, and then
        // the ids passed to that list in its arguments.
        fun ids(tag: String): List<String>? {
            val section = screen.childFragmentManager.findFragmentByTag(tag) as? ContentListFragment ?: return null
            return section.childFragmentManager.findFragmentByTag("content_list")?.requireArguments()?.getStringArrayList("list_ids")
        }
        // Only the invited and recommended sections are awaited; created and joined must exist by
        // the time they are read, or !! fails.
        ModuleHost.await { ids("invited_fragment") != null && ids("recommended_fragment") != null }
        // Once the sections are present, loading has finished.
        assertEquals(LoadingStateView.State.IDLE, loading.state)
        assertEquals(listOf("ta3"), ids("invited_fragment"))
        assertEquals(listOf("ta4"), ids("recommended_fragment"))
        // ta1 is anna's own: created once the app knows the signed-in user, else joined (she may edit it).
        assertEquals(listOf("ta1", "ta2"), (ids("created_fragment")!! + ids("joined_fragment")!!).sorted())
        // ta2 is in joined whichever section holds ta1.
        assertTrue(ids("joined_fragment")!!.contains("ta2"))
    }

    @Test
    fun userPickerSuggestsUsersAndReturnsThePickedButNeverAnExistingOne() {
        val activity = ModuleHost.start()
        val from = ModuleHost.open(activity, PeopleSearchFragment.newInstance())
        // As the map's buddy beacon entry does: u2 already gets the beacon.
        BuddyBeaconNavigation.openBuddyBeacon(from, listOf("u2"))
        idle()
        // Opening the beacon puts the user picker in the module container.
        val picker = module(activity) as UserPickerFragment
        var picked: Array<String>? = null
        // The listener takes the picker's result key and is owned by the activity, so it still
        // gets the result after the picker closes; picked stays null if no result is sent.
        picker.parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", picker.requireActivity()) { _, result: Bundle ->
            picked = result.getStringArray("selected_user_ids")
        }
        // A one-letter query starts the suggestions.
        picker.onQueryTextChanged("a")
        val list = picker.requireView().findViewById<RecyclerView>(R.id.suggestion_list)
        ModuleHost.await { list.adapter!!.itemCount >= 3 } // the seed's three, and accounts that tests added
        layout(list)
        // The "results" header sits above the first row only.
        assertTrue(list.layoutManager!!.getTopDecorationHeight(list.getChildAt(0)) > 0)
        assertEquals(0, list.layoutManager!!.getTopDecorationHeight(list.getChildAt(1)))

        // Two rows are tapped but only one user is kept: a child fragment with the picker hint
        // shows, and the result holds u1 alone, leaving out the user who already gets the beacon.
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        idle()
        // The picker's single child fragment carries the hint as its message argument.
        val hint = picker.childFragmentManager.fragments.single().requireArguments().getString("message")
        assertEquals(activity.getString(com.zendelix.navigation.R.string.buddybeacon_people_picker_hint), hint)
        // Done sends the picked ids through the fragment result to the listener above.
        picker.requireView().findViewById<View>(R.id.done_button).performClick()
        idle()
        assertEquals(listOf("u1"), picked?.toList())
    }
}
