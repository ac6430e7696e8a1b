/*
 * Runs the showcase activity against the test backend, puts plans and lists into the repository,
 * and opens them through my page's actions and the bottom navigation. The helpers find the
 * fragment in the main container and the list fragment's RecyclerView, and read titles from its
 * adapter. Loading is asynchronous, so each expectation is polled with ModuleHost.await, while
 * fragment changes are settled by idling the main looper. The first test signs in part way through
 * and signs out at its end.
 */
package app.snippet

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogFragment
import app.detail.OoiDetailFragment
import app.ui.EditBasketFragment
import app.ui.MapSearchFragment
import app.ui.MyPageFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.sync.BasketsRepository.Utils.BasketOp
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.TestBackend
import com.zendelix.showcase.screens.ModuleHost
import mypage.MyPageAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Lists of my page and of a stored list load their rows from the stores and the backend and open them. */
@RunWith(RobolectricTestRunner::class)
class SnippetListsTest {

    /**
     * Runs after every test, even a failed one, so each ModuleHost.start is paired with a finish.
     */
    @After fun finish() = ModuleHost.finish()
    companion object {
        @BeforeClass @JvmStatic
        fun startBackend() {
            TestBackend.start()
        }
    }

    private fun module(activity: MainActivity): Fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    /**
     * The list fragment's root holds the RecyclerView as child 0 and, as the empty-list check
     * relies on, its empty-state view as child 1.
     */
    private fun rows(list: SnippetListFragment) = (list.requireView() as ViewGroup).getChildAt(0) as RecyclerView

    /**
     * Titles come from the adapter's items, not from drawn rows, so rows off screen count too; an
     * item the adapter returns as null fails the test.
     */
    private fun titles(list: SnippetListFragment) = rows(list).let { r -> (0 until r.adapter!!.itemCount).map { (r.adapter as SnippetAdapter).getItem(it)!!.title } }

    @Test
    fun myPageListsAndAStoredListShowTheirRowsAndOpenThem() {
        val activity = ModuleHost.start()
        val manager = RepositoryManager.instance(activity)
        manager.logoutUser().sync() // signed out: no synced contents of an earlier test's user
        // sync returns the stored item, and the !! fails the test right here if it returns none.
        val plan = manager.plans.create(manager.plans.newItem(bundleOf("title" to "Huts tour"))).sync()!!
        val huts = manager.baskets.create(manager.baskets.newItem(bundleOf("title" to "Huts"))).sync()!!
        // The list gets the backend item f2 first and the plan second, yet the editor at the end
        // lists the plan before the backend's bridge.
        manager.baskets.updateItems(huts.id, BasketOp.ADD, "f2").sync()
        manager.baskets.updateItems(huts.id, BasketOp.ADD, plan.id).sync()

        // My page's plans, opened by its action: the stored plan, drawn by the snippet view; a tap opens it.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.nav_community
        // Idling commits the switch to my page before the module is looked up.
        ShadowLooper.idleMainLooper()
        val myPage = module(activity) as MyPageFragment
        // A user built locally with only an id; the actions run with it and a null last argument.
        val anna = User.builder().id("u1").build()
        MyPageAction.OPEN_PLANS.execute(myPage, anna, null)
        ShadowLooper.idleMainLooper()
        val plans = (module(activity) as MapSearchFragment).listFragment!!
        // The plans load asynchronously, so the titles are polled until only the stored plan is
        // listed.
        ModuleHost.await { titles(plans) == listOf("Huts tour") }
        val row = rows(plans).getChildAt(0)
        assertEquals("Huts tour", row.findViewById<TextView>(R.id.title).text.toString())
        row.performClick()
        ShadowLooper.idleMainLooper()
        // The tap replaced the list module with the plan's detail.
        assertEquals("Huts tour", (module(activity) as OoiDetailFragment).moduleTitle())

        // An empty list shows its empty state and no server-error dialog.
        MyPageAction.OPEN_IMAGES.execute(myPage, anna, null)
        ShadowLooper.idleMainLooper()
        val images = module(activity) as MapSearchFragment
        // Child 1 of the list fragment's root is its empty-state view.
        val empty = (images.listFragment!!.requireView() as ViewGroup).getChildAt(1)
        ModuleHost.await { empty.visibility == View.VISIBLE }
        // A server-error dialog would sit among the module's child fragments as an
        // AlertDialogFragment.
        assertTrue(images.childFragmentManager.fragments.none { it is AlertDialogFragment })

        // My page's lists: anna's own lists, then those she starred (synced from the backend after sign-in);
        // a tap opens her stored list for editing with its items, the stored plan and the backend's bridge.
        OAX(activity).communityX().user().login("anna", "anna-pass").sync()
        // The app's user is refreshed after the login, and the wait below holds until the starred
        // lists' ids are cached.
        OAApplication.refreshUser(activity)
        ModuleHost.await { manager.starredBaskets.refreshCachedIds().isNotEmpty() }
        MyPageAction.OPEN_LISTS.execute(myPage, anna, null)
        ShadowLooper.idleMainLooper()
        // The lists module holds the own lists under first_fragment and the starred ones under
        // second_fragment.
        val lists = module(activity).childFragmentManager.findFragmentByTag("first_fragment") as SnippetListFragment
        // The view is checked first because titles calls requireView, which throws while the view
        // is missing.
        ModuleHost.await { lists.view != null && titles(lists) == listOf("Huts") }
        val starred = module(activity).childFragmentManager.findFragmentByTag("second_fragment") as SnippetListFragment
        ModuleHost.await { starred.view != null && titles(starred) == listOf("Marko's summit picks") }
        rows(lists).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        val editor = module(activity) as EditBasketFragment
        ModuleHost.await { editor.childFragmentManager.findFragmentByTag("item_snippets_fragment") != null }
        // single() fails unless the items fragment holds exactly one snippet list.
        val items = editor.childFragmentManager.findFragmentByTag("item_snippets_fragment")!!.childFragmentManager.fragments
            .filterIsInstance<SnippetListFragment>().single()
        ModuleHost.await { items.view != null && titles(items) == listOf("Huts tour", "Bridge over the creek") }
        // Signing out leaves no user signed in for the tests that follow.
        OAX(activity).communityX().user().logout().sync()
    }

    @Test
    fun markedRowsOfMyPlansAreDeletedAfterConfirming() {
        val activity = ModuleHost.start()
        val manager = RepositoryManager.instance(activity)
        val mine = listOf("Lake walk", "Hut hop")
        // Plans from earlier steps or from the backend may also be listed. So the test waits for
        // containsAll and keeps the rest as others, the titles expected after deletion.
        mine.forEach { manager.plans.create(manager.plans.newItem(bundleOf("title" to it))).sync() }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.nav_community
        ShadowLooper.idleMainLooper()
        MyPageAction.OPEN_PLANS.execute(module(activity) as MyPageFragment, User.builder().id("u1").build(), null)
        ShadowLooper.idleMainLooper()
        val plans = (module(activity) as MapSearchFragment).listFragment!!
        ModuleHost.await { titles(plans).containsAll(mine) }
        val others = titles(plans) - mine.toSet()
        // A long press marks a row, a tap marks the next; Delete asks first.
        mine.forEachIndexed { i, title -> rows(plans).getChildAt(titles(plans).indexOf(title)).let { if (i == 0) it.performLongClick() else it.performClick() } }
        // The marks' overlays are drawn over the rows.
        val drawn = mutableListOf<String>()
        // The canvas logs each drawRect as a mark and each translate as a row. The check passes
        // only with exactly two marks and every row translation before the first mark, e.g. row,
        // row, row, mark, mark.
        rows(plans).draw(object : Canvas(Bitmap.createBitmap(rows(plans).width, rows(plans).height, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { drawn += "mark"; super.drawRect(left, top, right, bottom, paint) }
            override fun translate(dx: Float, dy: Float) { drawn += "row"; super.translate(dx, dy) }
        })
        assertTrue(drawn.toString(), drawn.count { it == "mark" } == 2 && drawn.lastIndexOf("row") < drawn.indexOf("mark"))
        // Delete in the selection's action mode asks first, and the positive button confirms.
        activity.actionMode.menu.performIdentifierAction(R.id.item_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ModuleHost.await { titles(plans) == others }
        // The repository is checked too, so the plans went from the store and not only from the
        // list; a plan that no longer loads counts as gone.
        assertTrue(manager.plans.refreshCachedIds().none { manager.plans.loadBlocking(it)?.title in mine })
    }
}
