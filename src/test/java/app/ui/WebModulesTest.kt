/*
 * Robolectric tests for the web view modules. Each test opens a module fragment in the main
 * activity and drives it through Robolectric's shadow WebView, its recorded loads and its web and
 * chrome clients. open() starts the activity lazily, commits the fragment and returns whatever
 * sits in the main container. Some tests start the activity themselves first so they can prepare a
 * session. The checks cover titles, progress, nested link views on the back stack, mail and
 * dismiss links, session tokens in module URLs and the password reset login. After each test the
 * host is finished and, if an activity exists, the user is logged out.
 */
package app.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.TestBackend
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.screens.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebModulesTest {

    companion object {
        /**
         * Starts the backend once for the class, before any activity or login.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.start() }

        /** Runs the main looper until [done] holds (requests answer from worker threads). */
        fun await(done: () -> Boolean) {
            // The deadline is 10 seconds, with each round idling the main looper and then sleeping
            // 20 ms. The final assertion re-checks the condition, so an expired wait fails with
            // "timed out".
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            assertTrue("timed out", done())
        }
    }

    /**
     * Set either by open() or directly by tests that have to prepare the user before any module
     * opens.
     */
    private lateinit var activity: MainActivity

    private fun open(fragment: BaseModuleFragment): WebViewModuleFragment {
        // The activity starts only on the first open(), so later opens within a test stack onto
        // the same activity.
        if (!::activity.isInitialized) activity = ModuleHost.start()
        activity.openFragment(fragment, null)
        // Idling commits the fragment transaction so that current() finds the new fragment.
        shadowOf(Looper.getMainLooper()).idle()
        return current()
    }

    /**
     * The cast fails whenever the container holds anything other than a web view module.
     */
    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as WebViewModuleFragment
    private fun client(f: WebViewModuleFragment) = shadowOf(f.webView).webViewClient
    /**
     * user() is built on the activity, so it can only be called once the activity exists.
     */
    private fun user() = OAX(activity).community().user()

    /**
     * The logout is guarded because user() needs the activity, which a test may never have
     * created.
     */
    @After fun signOut() { ModuleHost.finish(); if (::activity.isInitialized) user().logout().sync() }

    @Test
    fun webViewModuleShowsPageWithTitleAndLoadsUpdatedUrl() {
        val f = open(WebViewModuleFragment.create("https://example.org/a", "Welcome", triggerSyncOnClose = true))
        assertEquals("Welcome", f.toolbar!!.title.toString())
        assertEquals("https://example.org/a", shadowOf(f.webView).lastLoadedUrl)
        // The new URL is loaded together with the extra headers, which the shadow records for the
        // checks below.
        f.updateUrl("https://example.org/b", mapOf("X-Key" to "1"))
        assertEquals("https://example.org/b", shadowOf(f.webView).lastLoadedUrl)
        assertEquals(mapOf("X-Key" to "1"), shadowOf(f.webView).lastAdditionalHttpHeaders)
    }

    @Test
    fun titleAndProgressRules() {
        val f = open(WebViewModuleFragment.newInstance("https://example.org/a"))
        val chrome = shadowOf(f.webView).webChromeClient
        chrome.onReceivedTitle(f.webView, "https://example.org/a")
        // A title that equals the page address is not taken, so the toolbar title stays empty.
        assertTrue(f.toolbar!!.title.isNullOrEmpty()) // a raw address is no title
        chrome.onReceivedTitle(f.webView, "Trail news")
        chrome.onReceivedTitle(f.webView, "Later title")
        // The first real title stays, and a later one does not replace it.
        assertEquals("Trail news", f.toolbar!!.title.toString())
        val progress = f.requireView().findViewById<View>(R.id.progress)
        // Progress 40 shows the bar and 100 hides it. No other values are checked.
        chrome.onProgressChanged(f.webView!!, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        chrome.onProgressChanged(f.webView!!, 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun linksOpenNestedViewsOnlyAfterTouchOnLoadedPageAndCloseAsStack() {
        val root = open(WebViewModuleFragment.create("https://example.org/a", showCloseMenu = true))
        val client = client(root)
        val web = root.webView!!
        // Before the page has finished loading, a navigation is left to the web view, so redirects
        // of the first load stay in place.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/redirect")) // initial load stays
        client.onPageFinished(web, "https://example.org/a")
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/script")) // no touch yet
        // The touch is sent to the root view's last child, which sets the flag that allows links
        // to open nested views.
        val touch = (root.requireView() as ViewGroup).let { it.getChildAt(it.childCount - 1) }
        // The arguments are downTime 0, eventTime now, ACTION_DOWN at x 1, y 1, and meta state 0.
        touch.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Returning true means the fragment takes the link and opens a nested web view module for
        // it.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/next"))
        shadowOf(Looper.getMainLooper()).idle()
        val nested = current()
        assertNotSame(root, nested)
        assertEquals("https://example.org/next", nested.url)
        assertEquals(R.menu.webview_close_menu, nested.requireArguments().getInt("module_toolbar_menu_id"))
        val fm = activity.supportFragmentManager
        // Nested web views are pushed onto the back stack under names with this prefix.
        assertTrue(fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name!!.startsWith("web_view_prefix"))
        val before = fm.backStackEntryCount
        nested.closeWebViewStack() // the nested view and the web view under it
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the stack pops two entries: the nested view and the web view beneath it.
        assertEquals(before - 2, fm.backStackEntryCount)
    }

    @Test
    fun handleUrlMailAndDismiss() {
        val f = open(WebViewModuleFragment.newInstance("https://example.org/a"))
        val count = activity.supportFragmentManager.backStackEntryCount
        // A mailto link is handed to a mail app through ACTION_SENDTO with the address as data.
        assertTrue(f.handleUrl("mailto:team@example.org"))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:team@example.org", mail.dataString)
        // An ordinary web link returns false, so the web view loads it itself.
        assertFalse(f.handleUrl("https://example.org/other"))
        // The dismiss link pops this module, which drops the back stack by one entry.
        assertTrue(f.handleUrl("dismiss://webview"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(count - 1, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun mailLinkWithoutMailAppLeavesThePage() {
        val f = open(WebViewModuleFragment.newInstance("https://example.org/a"))
        // With activity checking on, starting an activity that nothing can handle throws.
        // handleUrl still reports the link as handled, and the page stays.
        shadowOf(activity.application).checkActivities(true) // no app handles mailto here
        try {
            assertTrue(f.handleUrl("mailto:team@example.org"))
            assertEquals(f, current())
        } finally {
            // The check is switched back off in finally, so a failing assertion does not leave it
            // on.
            shadowOf(activity.application).checkActivities(false)
        }
    }

    @Test
    fun urlModuleAddsSessionTokenAndDropsStaleOne() {
        activity = ModuleHost.start()
        // A prepared session with a token makes the URL module add that token to its address.
        user().prepareLogin(Session.builder().token("tok").userId("u1").username("anna").build(), false).sync()
        open(UrlModuleFragment.newInstance("https://example.org/page?a=1", "Page"))
        // The token is added as one more query parameter after the existing "a=1".
        await { current().url == "https://example.org/page?a=1&token=tok" }
        assertEquals("Page", current().moduleTitle())
        user().logout().sync()
        open(UrlModuleFragment.newInstance("https://example.org/page?a=1&token=old"))
        // With no session, a token parameter already present in the given URL is removed.
        await { current().url == "https://example.org/page?a=1" }
    }

    @Test
    fun passwordResetLogsInFromChangedPasswordLink() {
        activity = ModuleHost.start()
        val anna = user().login("anna", "anna-pass").syncResult().getOrThrow()
        // A stale session replaces the real one, so the login that follows must overwrite it.
        user().prepareLogin(Session.builder().token("stale").userId("x").username("x").build(), false).sync()
        val f = open(PasswordResetFragment.create(OAX(activity), anna.token))
        assertEquals(user().getResetPasswordUrl(false, anna.token), shadowOf(f.webView).lastLoadedUrl)
        assertEquals(activity.getString(com.zendelix.navigation.R.string.community_changePassword), f.toolbar!!.title.toString())
        // Neither a web link nor the app scheme with another host is taken. The changed-password
        // host matches in any letter case.
        assertFalse(f.handleUrl("https://example.org/changed-password"))
        assertFalse(f.handleUrl("zendelix://other-host"))
        assertTrue(f.handleUrl("ZENDELIX://Changed-Password"))
        val web = shadowOf(f.webView)
        // Handling the link runs JavaScript that removes the stored token from the page's
        // localStorage.
        assertTrue(web.lastEvaluatedJavascript.contains("localStorage.removeItem('token')"))
        // The callback receives a JSON object with userId and token. The module logs in with it,
        // replacing the stale session.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("{\"userId\":\"u1\",\"token\":\"${anna.token}\"}")
        await { user().activeSession?.token == anna.token }
        shadowOf(Looper.getMainLooper()).idle()
        // After the login the module leaves, and the back stack is empty.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }
}
