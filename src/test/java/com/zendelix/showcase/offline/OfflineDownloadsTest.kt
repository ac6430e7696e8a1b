/*
 * Robolectric tests of offline saving: the map area dialog, saving content from its detail screen,
 * the offline mode and My downloads screens, the save progress dialog and its broadcast receiver,
 * the per-object download queue and the map download listeners. The screen tests start the app
 * through ModuleHost, or a bare AppCompatActivity, and drive it by idling the main looper, because
 * Robolectric runs posted work only when that looper is idled. Robolectric only records started
 * services, so tests take the recorded start intent and run SaveOfflineService themselves before
 * waiting for it to stop. Pro-user tests register the user with TestBackend, sign in, and then
 * wait until AppSettings reports pro membership.
 */
package com.zendelix.showcase.offline

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.offline.DownloadProgressReceiver
import app.offline.MapDownloadListener
import app.offline.OfflineDownloadQueue
import app.offline.SaveOfflineDialog
import com.zendelix.alpeadriatrail.R
import com.zendelix.framework.views.DialogButtonBar
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.screens.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicInteger
import app.ui.MapSearchFragment
import appnavigation.NavSection
import com.google.android.material.tabs.TabLayout
import app.ui.OfflineModeFragment
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.TestBackend
import offline.OfflineSettings
import app.detail.OoiDetailFragment
import app.settings.AppSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest {

    @After fun finish() = ModuleHost.finish()

    companion object {
        // JUnit needs @BeforeClass methods to be static, hence @JvmStatic on the companion
        // function; the backend is started once for the whole class.
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.start()
        }
    }

    /** The map's area download dialog, shown over the map (once its base map loaded) as the map search does; closing it leaves the map. */
    @Test
    fun mapDownloadDialogOpensFromMapSearch() {
        val activity = ModuleHost.start()
        // Lets the startup work posted to the main looper run, so currentFragment is the map
        // search screen when it is read.
        ShadowLooper.idleMainLooper()
        val search = activity.currentFragment as MapSearchFragment
        var map: com.zendelix.showcase.map.MapBoxFragment.MapController? = null
        // The controller arrives through a callback that may run later, so it is captured into a
        // var that the loop below polls.
        search.withMapController { map = it }
        // Up to 250 tries at 20 ms each give the map about five seconds to report its settings;
        // each pass idles the looper so map callbacks can run.
        for (i in 0 until 250) {
            if (map?.getMapSettings() != null) break
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        // The dialog is shown under the same tag that the following lookup in the child fragment
        // manager uses.
        search.showDialog(OfflineDownloadFragment.newInstance(), "map_saving_dialog_fragment")
        ShadowLooper.idleMainLooper()
        val dialog = search.childFragmentManager.findFragmentByTag("map_saving_dialog_fragment") as OfflineDownloadFragment
        val view = dialog.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btn_download).visibility)
        // The stand-in's base maps carry no offline licence: the full-size choice is not offered.
        assertEquals(View.GONE, view.findViewById<View>(R.id.full_size_download).visibility)
        // The click's dismissal only takes effect once the looper is idled, which is why the null
        // check comes after the idle call.
        view.findViewById<View>(R.id.close_button).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(search.childFragmentManager.findFragmentByTag("map_saving_dialog_fragment"))
    }

    /**
     * Polls done for at most 10,000 ms, idling the main looper and sleeping 20 ms between checks.
     * The final assertTrue calls done once more, so a condition that turns true on the last pass
     * still passes, and a real timeout fails with "timed out".
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }

    private fun rows(fragment: androidx.fragment.app.Fragment): List<TextView> {
        // Collects the view and all its descendants depth-first, each parent before its children.
        // Example: a root holding a header TextView and a list with two row TextViews yields
        // header, row 1, row 2, so the result follows layout order.
        fun all(view: View): List<View> = listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(fragment.requireView()).filterIsInstance<TextView>()
    }

    /** Signs in a pro member of this test's own and starts the app, which loads the profile. */
    private fun startAsProUser(name: String): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        TestBackend.addProUser(name)
        // Sign-in happens before ModuleHost.start, so the app starts already signed in; getOrThrow
        // turns a failed result into an exception that fails the test.
        OAX(context).community().user().login(name, "$name-pass").syncResult().getOrThrow()
        val activity = ModuleHost.start()
        // An empty observer bound to the activity keeps AppSettings observed while the wait below
        // reads its value.
        AppSettings.getInstance(context).observe(activity) {}
        await { AppSettings.getInstance(context).value?.membership?.isProUser == true }
        return activity
    }

    /** Saves content [id] through its detail's save-offline action, with the service the action starts. */
    private fun saveOffline(activity: MainActivity, id: String) {
        val detail = OoiDetailFragment.newInstance(id, null)
        activity.openFragment(detail, null)
        ShadowLooper.idleMainLooper()
        // The detail's save-offline button is expected to show the progress dialog and start
        // SaveOfflineService.
        detail.requireView().findViewById<View>(R.id.button_save_offline).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(detail.childFragmentManager.findFragmentByTag("save_offline_dialog") is SaveOfflineDialog)
        // Pulls recorded service starts one by one until one carries EXTRA_OOI_ID;
        // generateSequence ends at the first null, so first throws NoSuchElementException if no
        // start matches.
        val request = generateSequence { shadowOf(activity.application).nextStartedService }.first { it.hasExtra(SaveOfflineService.EXTRA_OOI_ID) }
        // The recorded intent is used to build the service, create it and give it one start
        // command with flags 0 and start id 1.
        ModuleHost.track(Robolectric.buildService(SaveOfflineService::class.java, request).create()).startCommand(0, 1)
        // The save has finished once SaveOfflineService no longer reports running.
        await { !SaveOfflineService.isRunning() }
    }

    /** Signed in as a pro user: two contents saved by their save-offline action are the offline screen's content list; one is deleted there. */
    @Test
    fun savedContentsAreListedAndDeletedInOfflineScreen() {
        val context = RuntimeEnvironment.getApplication()
        val activity = startAsProUser("paula")
        for (id in listOf("p3", "t1")) saveOffline(activity, id)
        // Saved files lie under filesDir/offline/<content id>/, named by type and image id, the
        // same image_ and audio_ names the download queue test expects.
        assertTrue(File(context.filesDir, "offline/p3/image_i1").exists() && File(context.filesDir, "offline/p3/audio_i1").exists())

        activity.openFragment(OfflineModeFragment.create(), null)
        ShadowLooper.idleMainLooper()
        // The !! fails at once if the offline screen has no content section under this tag.
        val section = (activity.currentFragment as OfflineModeFragment).childFragmentManager.findFragmentByTag("offline_content_fragment")!!
        await { rows(section).map { it.text.toString() }.containsAll(listOf("Chapel by the lake", "Stage 1: Valley to pass")) }
        // Only what was saved offline is listed, each once (not the user's profile or other synced content).
        val list = section.childFragmentManager.fragments.filterIsInstance<lists.OoiListFragment>().single()
        // An exact list comparison, so order matters and a duplicate row would fail it.
        assertEquals(listOf("Chapel by the lake", "Stage 1: Valley to pass"), rows(list).map { it.text.toString() })
        // In this screen a long click removes the row with no confirmation step; the wait then
        // checks that the row is gone.
        rows(section).first { it.text == "Chapel by the lake" }.performLongClick()
        await { rows(section).none { it.text == "Chapel by the lake" } }
        assertTrue(rows(section).any { it.text == "Stage 1: Valley to pass" })
        // Deleting removes the content's whole folder, while the other saved content stays listed.
        assertFalse(File(context.filesDir, "offline/p3").exists())
        OAX(context).community().user().logout().sync()
    }

    /** Signed in as a pro user: a content saved by its save-offline action is listed under My page → My downloads → Contents. */
    @Test
    fun myDownloadsListsASavedContent() {
        val activity = startAsProUser("dora")
        saveOffline(activity, "p3")

        // navigateToSection returns whether the section could be opened.
        assertTrue(activity.navigateToSection(NavSection.COMMUNITY))
        val entry = activity.getString(com.zendelix.navigation.R.string.my_downloads)
        // The My downloads entry appears only after the section has loaded, so the test waits for
        // its text before clicking.
        await { rows(activity.currentFragment!!).any { it.text == entry } }
        rows(activity.currentFragment!!).first { it.text == entry }.performClick()
        ShadowLooper.idleMainLooper()
        val downloads = activity.currentFragment as MapSearchFragment
        val tabs = downloads.requireView().findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Maps", "Contents"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Index 1 is the Contents tab, following the tab order asserted just above.
        tabs.getTabAt(1)!!.select()
        ShadowLooper.idleMainLooper()
        val contents = downloads.childFragmentManager.findFragmentByTag("ooi_list_second_fragment")!!
        await {
            val exactly = View.MeasureSpec.EXACTLY
            // On each poll a measure and layout pass at a fixed 1080 by 1920 size is forced, so
            // views that are created only during layout, such as list rows, exist before the text
            // search.
            contents.requireView().run { measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly)); layout(0, 0, 1080, 1920) }
            rows(contents).any { it.text == "Chapel by the lake" }
        }
    }

    /** Offline mode screen: switches show and store the offline settings; both sections are listed. */
    @Test
    fun offlineModeScreenShowsAndStoresSettings() {
        val context = RuntimeEnvironment.getApplication()
        // Offline mode is stored as active before the app starts, and the screen is then expected
        // to show that switch checked.
        OfflineSettings(context).setOfflineModeActive(true)
        val activity = ModuleHost.start()
        ShadowLooper.idleMainLooper()
        activity.openFragment(OfflineModeFragment.create(), null)
        ShadowLooper.idleMainLooper()
        val fragment = activity.currentFragment as OfflineModeFragment
        val view = fragment.requireView()
        val offlineSwitch = view.findViewById<MaterialSwitch>(R.id.offline_mode_active)
        val rectangleSwitch = view.findViewById<MaterialSwitch>(R.id.offline_mode_rectangle_active)
        val hint = view.findViewById<View>(R.id.offline_map_rectangle_hint)
        assertTrue(offlineSwitch.isChecked)
        assertEquals(View.VISIBLE, rectangleSwitch.visibility)
        assertFalse(rectangleSwitch.isChecked)
        // The rectangle hint is hidden while rectangle mode is off.
        assertEquals(View.GONE, hint.visibility)
        assertTrue(fragment.childFragmentManager.findFragmentByTag("offline_maps_fragment") != null)
        // Both sections of the screen are child fragments, looked up by their tags.
        assertTrue(fragment.childFragmentManager.findFragmentByTag("offline_content_fragment") != null)

        // No looper idle separates the click from the checks, so both the settings write and the
        // hint's visibility change must happen during the click itself.
        rectangleSwitch.performClick()
        assertTrue(OfflineSettings(context).isRectangleModeActive())
        assertEquals(View.VISIBLE, hint.visibility)
        // A second click reverses both the stored setting and the hint.
        rectangleSwitch.performClick()
        assertFalse(OfflineSettings(context).isRectangleModeActive())
        assertEquals(View.GONE, hint.visibility)
    }

    /** The progress dialog shown by a started activity, as the app shows it. */
    private fun showSaveOfflineDialog(): Pair<ActivityController<AppCompatActivity>, SaveOfflineDialog> {
        val controller = ModuleHost.track(Robolectric.buildActivity(AppCompatActivity::class.java))
        // The theme is set before create, since AppCompat views need an AppCompat theme when they
        // are inflated.
        controller.get().setTheme(R.style.AppTheme)
        // Only create and start run: resume is left to the caller, since the dialog is expected to
        // close on resume when no save is running.
        val activity = controller.create().start().get()
        val dialog = SaveOfflineDialog.newInstance()
        dialog.show(activity.supportFragmentManager, "save_offline")
        // Runs the show transaction now, so the dialog's view and fields exist when this returns.
        activity.supportFragmentManager.executePendingTransactions()
        return controller to dialog
    }

    /**
     * Builds a DownloadState with the fixed title "Offline maps" and message "Saving"; only the
     * subtitle and progress vary between calls.
     */
    private fun state(subtitle: String?, progress: Int) = DownloadState("Offline maps", subtitle, "Saving", progress)

    /** The progress dialog as hosted by an activity: shows the broadcast progress, closes when no save runs. */
    @Test
    fun saveOfflineDialogShowsProgressAndClosesWithoutService() {
        val (controller, dialog) = showSaveOfflineDialog()
        val activity = controller.get()

        // The receiver is called directly with the intent, not through a broadcast, so the dialog
        // updates without any looper idle.
        dialog.progressReceiver.onReceive(activity, Intent(SaveOfflineService.ACTION_PROGRESS).putExtra("download_state", state("Area 1", 40)))
        assertEquals("Offline maps", dialog.titleView.text.toString())
        assertEquals(View.VISIBLE, dialog.subtitleView.visibility)
        assertEquals("Area 1", dialog.subtitleView.text.toString())
        assertEquals("Saving", dialog.messageView.text.toString())
        assertFalse(dialog.progressBar.isIndeterminate)
        assertEquals(40, dialog.progressBar.progress)
        assertTrue(dialog.percentView.text.toString().contains("40"))

        // A negative progress is indeterminate and shown as 0; a null subtitle hides its row.
        dialog.progressReceiver.onReceive(activity, Intent(SaveOfflineService.ACTION_PROGRESS).putExtra("download_state", state(null, -1)))
        assertEquals(View.GONE, dialog.subtitleView.visibility)
        assertTrue(dialog.progressBar.isIndeterminate)
        assertTrue(dialog.percentView.text.toString().contains("0"))

        // No save is running, so resuming the activity is expected to dismiss the dialog.
        assertFalse(SaveOfflineService.isRunning())
        controller.resume()
        ShadowLooper.idleMainLooper()
        assertNull(activity.supportFragmentManager.findFragmentByTag("save_offline"))
    }

    /**
     * The dialog's cancel button does not stop the service itself: it sends a start intent to
     * SaveOfflineService with the boolean extra "cancel" set to true, and dismisses itself.
     */
    @Test
    fun saveOfflineDialogCancelAsksServiceToStop() {
        val (controller, dialog) = showSaveOfflineDialog()
        val activity = controller.get()

        val bar = dialog.requireView().findViewById<DialogButtonBar>(R.id.dialog_button_bar)
        bar.getChildAt(0).performClick() // cancel
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(SaveOfflineService::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("cancel", false))
        assertNull(activity.supportFragmentManager.findFragmentByTag("save_offline"))
    }

    /** The four actions the save service sends reach their own callback; others are ignored. */
    @Test
    fun progressReceiverRoutesServiceActions() {
        val calls = mutableListOf<String>()
        // Each callback records its name together with the progress it received, so the test can
        // check both the routing and the state passed along.
        val receiver = object : DownloadProgressReceiver() {
            override fun onDownloadSuccess(state: DownloadState) { calls += "success:" + state.progress }
            override fun onDownloadCancel(state: DownloadState) { calls += "cancel:" + state.progress }
            override fun onDownloadFail(state: DownloadState) { calls += "fail:" + state.progress }
            override fun onDownloadProgress(state: DownloadState) { calls += "progress:" + state.progress }
        }
        val context = RuntimeEnvironment.getApplication()
        val filter = DownloadProgressReceiver.createIntentFilter()
        val actions = listOf(SaveOfflineService.ACTION_PROGRESS, SaveOfflineService.ACTION_SUCCESS, SaveOfflineService.ACTION_CANCEL, SaveOfflineService.ACTION_FAIL)
        // Exactly four actions are registered, so no other action reaches the receiver through
        // this filter.
        assertEquals(4, filter.countActions())
        // Each action is sent with its index as progress, so the expected list pairs each callback
        // with one number: progress 0, success 1, cancel 2, fail 3.
        actions.forEachIndexed { i, action ->
            assertTrue(action, filter.hasAction(action))
            receiver.onReceive(context, Intent(action).putExtra("download_state", state(null, i)))
        }
        // An intent with no action and one with an unknown action must add nothing to the recorded
        // calls.
        receiver.onReceive(context, Intent())
        receiver.onReceive(context, Intent("com.zendelix.offline.OTHER"))
        assertEquals(listOf("progress:0", "success:1", "cancel:2", "fail:3"), calls)
    }

    private fun image(id: String, primary: Boolean, audioUrl: String?): Image {
        // A null audioUrl gives no AudioInfo at all, while an empty string still gives one with an
        // empty URL, as i3 below uses; primary adds the IS_PRIMARY relation.
        val builder = Image.builder().id(id).audioInfo(audioUrl?.let { Image.AudioInfo.builder().url(it).build() })
        if (primary) builder.addRelation(ImageSnippet.Relation.IS_PRIMARY)
        return builder.build()
    }

    /** What a detailed object queues for offline use: images, valid audio, documents with a URL. */
    @Test
    fun downloadQueueCollectsFilesOfAnObject() {
        val context = RuntimeEnvironment.getApplication()
        val queue = OfflineDownloadQueue(OAX(context), RepositoryManager.instance(context).offlineMaps)
        val facility = Facility.builder().id("f1")
            .images(listOf(image("i1", true, "https://x/a1.mp3"), image("i2", false, null), image("i3", false, ""), image("i4", true, null)))
            .documents(listOf(Document.builder().id("d1").url("https://x/d1.pdf").build(), Document.builder().id("d2").url("").build(), Document.builder().id("d3").build()))
            .build()
        // Applying the object to the queue is what collects its files.
        facility.apply(queue)
        // Trace: i1 has audio, so image_i1 is followed by audio_i1; i2 (null URL) and i3 (empty
        // URL) add only their images, then comes image_i4; d1 has a URL, while d2 (empty URL) and
        // d3 (no URL) are skipped. That gives six entries.
        assertEquals(listOf("image_i1", "audio_i1", "image_i2", "image_i3", "image_i4", "document_d1"), queue.queue.map { it.targetFile.name })
        assertTrue(queue.queue.all { it.ooiId == "f1" })
        val primary = queue.primaryDownload
        // Both i1 (index 0) and i4 (index 4) are marked primary, and the assertion expects the
        // later one, image_i4.
        assertSame(queue.queue.elementAt(4), primary)

        // Objects without images (and documents/images themselves) add nothing and keep the primary.
        Tour.builder().id("t1").images(emptyList()).build().apply(queue)
        Document.builder().id("d4").url("https://x/d4.pdf").build().apply(queue)
        image("i5", true, "https://x/a5.mp3").apply(queue)
        // The queue still holds six entries after the three further applies.
        assertEquals(6, queue.queue.size)
        assertSame(primary, queue.primaryDownload)
    }

    /** Map downloads report all loaded maps once the last one of a download arrived. */
    @Test
    fun mapDownloadListenersReportWhenAllMapsLoaded() {
        val context = RuntimeEnvironment.getApplication()
        val oax = OAX(context)
        val repository = RepositoryManager.instance(context).offlineMaps
        val results = mutableListOf<Any?>()
        val starter = MapDownloadStarter()
        // Both listeners share one counter starting at 2, one result callback and one starter, so
        // the callback is expected to fire only when the second map arrives.
        val remaining = AtomicInteger(2)
        val done = ResultListener<Any?> { results += it }
        val first = MapDownloadListener(starter, remaining, done, 1L, null, context, oax, null, repository)
        val second = MapDownloadListener(starter, remaining, done, 2L, null, context, oax, null, repository)
        first.onResult(OfflineMap.builder().id("m1").build())
        // After the first map the counter stands at one, and nothing has been reported yet.
        assertTrue(results.isEmpty())
        second.onResult(OfflineMap.builder().id("m2").build())
        assertEquals(1, results.size)
        // The single report holds both maps, in the order their results arrived.
        assertEquals(listOf("m1", "m2"), (results[0] as List<*>).map { (it as OfflineMap).id })
    }
}
