/*
 * Drives the track recorder in MainActivity: starting, pausing and stopping, fed with simulated
 * GPS fixes, against its own BackendStub. That backend's data adds a track category with stats
 * types and stats descriptions. Tests check the shown stats and their units, pause gaps, the
 * inspection task created near the user's facility, saving through the track editor, and the stats
 * preference screen. Plain unit checks then cover TrackHolder's shrink reporting, the GeoJson
 * export of segments and the bottom sheet's stats choice. The class's backend replaces the shared
 * one for its duration and hands it back, with a cleared repository singleton, after the last
 * test.
 */
package com.zendelix.showcase.ixvavio

import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import android.widget.TextView
import app.inspection.SnippetCache
import app.settings.AppSettings
import app.ixvavio.IxvaVioBottomSheetViewModel
import app.ui.BaseEditFragment
import app.ui.TrackEditorModuleFragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.User
import app.ixvavio.TrackStatsViewModel
import app.ixvavio.segmentToGeoJson
import app.ixvavio.updateTrackValueWithLogging
import app.tracking.IxvaVio
import app.ui.IxvaVioModuleFragment
import appnavigation.NavSection
import backend.BackendStub
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.TestBackend
import com.zendelix.showcase.settings.RadioButtonPreference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.zendelix.showcase.screens.ModuleHost
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import se.TrackHolder
import java.io.File

/**
 * Tests here rely on the static SDK state that prepareRecording resets and on the API URL that the
 * class's setup sets.
 */
@RunWith(RobolectricTestRunner::class)
class TrackRecordingTest {

    /**
     * Finishes every activity and service that ModuleHost tracked, including the recording
     * services built per test.
     */
    @After fun finish() = ModuleHost.finish()

    companion object {
        // Kept so that stopBackend can shut it down after the class.
        private var backend: BackendStub? = null

        /** The backend stand-in's data plus a track category tree with its stats and stats descriptions. */
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            val json = ObjectMapper()
            // Starts from the shared data file and edits it in memory, adding the "track" category
            // and the stats description groups that the stats tests expect.
            val data = json.readTree(File("stubs/server/backend/data.json")) as ObjectNode
            (data.get("categories") as ObjectNode).set<ObjectNode>("track", json.readTree(
                """{"id":"cat-track","title":"Tracks","trackStatsTypes":["duration","distance","speed","ascent"],"children":[]}"""))
            // Adds two groups of descriptions. "bogus" and "bogus2" are not known stats types, so
            // the stats screen must leave them out, along with the "other" group that holds
            // nothing else.
            data.set<ObjectNode>("trackStatsCategories", json.readTree("""[
                {"name":"time","title":"Time","children":[{"name":"duration","title":"Duration"},{"name":"pace","title":"Pace"},{"name":"bogus","title":"?"}]},
                {"name":"other","title":"Other","children":[{"name":"bogus2","title":"?"}]}]"""))
            // The edited data goes to a temp file, deleted on exit, that this class's backend
            // serves. The shared data file stays unchanged.
            val file = File.createTempFile("track-data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
            backend = BackendStub.start(0, file)
            // Port 0 lets the server choose a free port; the SDK's base URL is then pointed at
            // that port.
            System.setProperty(Configuration.API_URL, "http://127.0.0.1:" + backend!!.port() + "/")
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            // Stops this class's server, then restarts the shared one, which sets the API URL
            // back, and clears the RepositoryManager singleton so later classes rebuild on that
            // backend.
            backend?.stop()
            TestBackend.start()
            RepositoryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Polls the condition for up to 10 seconds, running the main looper and sleeping 20 ms between
     * checks. A final idle and assert fail the test with a message when time runs out.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
        assertTrue("condition not met in time", condition())
    }

    /**
     * Collects every ImageButton under the view depth-first. The recorder's controls are matched
     * by their drawables rather than by id.
     */
    private fun buttons(view: View): List<ImageButton> = when (view) {
        is ImageButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The recorder section of the app's navigation starts the recording service and offers record only. */
    @Test
    fun recorderSectionOpensFromMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // Builds the recording service directly. Binding from the app then hands back this
        // instance's binder through the shadow's bind mapping.
        val service = ModuleHost.track(Robolectric.buildService(IxvaVioService::class.java).create()).get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IxvaVioService::class.java), service.onBind(null))
        val activity = ModuleHost.start()
        ShadowLooper.idleMainLooper()
        // Falls back to opening the module fragment directly if the navigation section does not
        // switch.
        if (!activity.navigateToSection(NavSection.TRACK_RECORDER)) activity.openFragment(IxvaVioModuleFragment.newInstance(activity), null)
        ShadowLooper.idleMainLooper()

        val fragment = activity.currentFragment as IxvaVioModuleFragment
        // Drains the queue of started services until it returns null, then checks that the
        // recorder started the recording service.
        val services = generateSequence { shadowOf(activity.application).nextStartedService }.toList()
        assertTrue(services.any { it.component?.className == IxvaVioService::class.java.name })
        val visible = buttons(fragment.requireView()).filter { it.visibility == View.VISIBLE }
            .map { shadowOf(it.drawable).createdFromResId }
        // Before recording, only play is visible; pause and stop appear only after a start.
        assertTrue(visible.contains(android.R.drawable.ic_media_play))
        assertTrue(!visible.contains(android.R.drawable.ic_media_pause) && !visible.contains(android.R.drawable.ic_menu_close_clear_cancel))
    }

    private fun fix(locations: android.location.LocationManager, lat: Double, lng: Double, minute: Int) {
        // A fix at minute m gets a wall time of a fixed base plus m × 60,000 ms and an elapsed
        // realtime of m × 60 s in nanoseconds, so durations between fixes are whole minutes.
        shadowOf(locations).simulateLocation(android.location.Location("gps").apply {
            latitude = lat; longitude = lng; time = 1_700_000_000_000 + minute * 60_000L; elapsedRealtimeNanos = minute * 60_000_000_000L
        })
        ShadowLooper.idleMainLooper()
    }

    private fun click(fragment: IxvaVioModuleFragment, icon: Int) {
        // Clicks the first visible button whose drawable was created from the given resource;
        // waitFor { true } then just runs the looper once.
        buttons(fragment.requireView()).first { it.visibility == View.VISIBLE && shadowOf(it.drawable).createdFromResId == icon }.performClick()
        waitFor { true }
    }

    /** Metric units, the SDK started on this class's backend, location permitted and on; the device's location service. */
    private fun prepareRecording(app: android.app.Application): android.location.LocationManager {
        // The UK locale gives metric formatting, as in "265 m".
        java.util.Locale.setDefault(java.util.Locale.UK) // metric units
        // The SDK keeps its configuration and repositories in statics: start them on this class's backend.
        com.zendelix.sdk.OA.sharedConfiguration = null
        // Clears the repository singleton so repositories are rebuilt against this class's
        // backend, not the shared one.
        RepositoryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.POST_NOTIFICATIONS)
        // Location is reported as enabled, which together with the granted permissions lets the
        // recorder take simulated fixes.
        return (app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager).also { shadowOf(it).setLocationEnabled(true) }
    }

    /** Signed in as anna, MainActivity in its recorder section, with the recording service bound. */
    private fun annasRecorder(app: android.app.Application): MainActivity {
        OAX(app).community().user().login("anna", "anna-pass").syncResult().getOrThrow()
        val service = ModuleHost.track(Robolectric.buildService(IxvaVioService::class.java).create()).get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IxvaVioService::class.java), service.onBind(null))
        val activity = ModuleHost.start()
        // Waits for the app settings to load before navigating, since the recorder section depends
        // on them.
        waitFor { AppSettings.getInstance(app).value != null }
        assertTrue(activity.navigateToSection(NavSection.TRACK_RECORDER))
        return activity
    }

    /**
     * Signed in, from the recorder section: stats grow with the fixes, the stats screen changes them,
     * pause ignores fixes, passing a facility of the user makes an inspection task, stop saves the track.
     */
    @Test
    fun recordingShowsStatsAndSavesTrackAndInspection() {
        val app = RuntimeEnvironment.getApplication()
        val locations = prepareRecording(app)
        val anna = OAX(app).community().user().login("anna", "anna-pass").syncResult().getOrThrow()
        val me = UserProfileRepository.userProfileDefaultLocalId()
        val profiles = RepositoryManager.instance(app).userProfile
        val profile = profiles.dbJson.asJson(User.Builder().id(anna.userId).title("Anna").build())
        // Writes a local profile for the signed-in user. If update yields null, the elvis falls
        // back to creating the entry.
        profiles.syncEngine.update(me, profile, null) ?: profiles.syncEngine.create(me, profile, null, "2024-01-01T00:00:00Z")
        val service = ModuleHost.track(Robolectric.buildService(IxvaVioService::class.java).create()).get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IxvaVioService::class.java), service.onBind(null))
        val activity = ModuleHost.start()
        assertTrue(activity.navigateToSection(NavSection.TRACK_RECORDER))
        waitFor { activity.currentFragment is IxvaVioModuleFragment }
        val recorder = activity.currentFragment as IxvaVioModuleFragment
        val stats = recorder.requireView().findViewById<ViewGroup>(com.zendelix.alpeadriatrail.R.id.track_stats)
        fun shown() = (0 until stats.childCount).map { (stats.getChildAt(it) as TextView).text.toString() }
        // The first stat slot reading "Duration" shows that the track category's stats have been
        // applied.
        waitFor { shown().firstOrNull()?.startsWith("Duration") == true }

        click(recorder, android.R.drawable.ic_media_play)
        assertEquals(com.zendelix.datacollector.DataCollector.State.STARTED, service.currentState())
        // Waits until the snippet cache holds objects near the second fix, so that passing the
        // user's facility can be detected once the fixes come in.
        waitFor { SnippetCache.findSnippetsNear(ApiLocation.builder().latitude(46.401).longitude(13.69).build()).isNotEmpty() }
        fix(locations, 46.4000, 13.6900, 0)
        fix(locations, 46.4010, 13.6900, 1) // signpost f1, anna's
        fix(locations, 46.4010, 13.6920, 2)
        // Distance is about 111 m for 0.001° of latitude, plus about 154 m for 0.002° of longitude
        // at 46.4° latitude, giving 265 m. The fixes run from minute 0 to minute 2, giving 2 min.
        assertEquals(listOf("Duration\n2 min", "Distance\n265 m"), shown().take(2))

        stats.performClick()
        // Tapping the stats row opens the stats screen as a child fragment; the test waits until
        // it is resumed.
        waitFor { recorder.childFragmentManager.findFragmentByTag("track_stats_fragment")?.isResumed == true }
        val screen = recorder.childFragmentManager.findFragmentByTag("track_stats_fragment") as IxvaVioStatsPreferenceFragment
        // The slots are bound when the preference list is laid out: lay it out while waiting.
        fun laidOut(list: View) = list.apply { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920) }
        // Each poll also idles briefly and lays out the preference list, since the slot views only
        // exist after a layout pass.
        waitFor { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); screen.listView?.let(::laidOut); screen.view?.findViewById<View>(com.zendelix.alpeadriatrail.R.id.stats_field2) != null }
        screen.requireView().findViewById<View>(com.zendelix.alpeadriatrail.R.id.stats_field2).findViewById<View>(com.zendelix.alpeadriatrail.R.id.background).performClick()
        waitFor { screen.findPreference<RadioButtonPreference>("pace") != null }
        // Choosing "pace" for the second slot. The assertion then waits for the second shown stat
        // to change.
        screen.findPreference<RadioButtonPreference>("pace")!!.callChangeListener(true)
        waitFor { shown().getOrNull(1)?.startsWith("Pace") == true }

        click(recorder, android.R.drawable.ic_media_pause)
        // Sent while paused, so it must not change the duration, which stays at 2 min.
        fix(locations, 46.5, 13.8, 3)
        assertEquals("Duration\n2 min", shown()[0])

        val tasks = RepositoryManager.instance(app).tasks
        val inspection = app.getString(com.zendelix.navigation.R.string.inspectionOn)
        // Looks for exactly one task whose title starts with the localized inspection prefix. Zero
        // or several tasks both yield null.
        fun task() = tasks.syncEngine.entries().mapNotNull { tasks.loadBlocking(it.localId) }.singleOrNull { it.title.startsWith(inspection) }
        waitFor { task() != null }
        val task = task()!!
        assertEquals(listOf("f1"), task.forContentList.map { it.id })
        assertEquals(listOf(anna.userId), task.assignees.map { it.id })
        // The task concerns facility f1, is assigned to the signed-in user and is linked to the
        // track being recorded.
        assertEquals(service.currentTrackId(), task.relatedTrack?.id)

        // Stop ends the recording and opens the track editor with the saved track.
        click(recorder, android.R.drawable.ic_menu_close_clear_cancel)
        waitFor { (activity.currentFragment as? TrackEditorModuleFragment)?.viewModel()?.data()?.value != null }
        val saved = (activity.currentFragment as TrackEditorModuleFragment).viewModel().data().value!!
        // The three fixes from before the pause make up the single segment. The fix sent during
        // the pause is not included.
        assertEquals(3, saved.path.segments.single().asGeoJson().joinedCoordinates().size)
        val ids = RepositoryManager.instance(app).tracks.loadIds(TracksRepositoryQuery.builder().build(), null).sync()
        // before the user's synced tracks, if they came down already; under its backend id once it went up
        assertEquals(saved.localId, RepositoryManager.instance(app).tracks.syncEngine.find(ids?.first())?.localId)
    }

    /** Signed in, from the recorder section: a resumed recording starts a new segment; the gap is neither distance nor time. */
    @Test
    fun pauseLeavesTheGapOutOfDistanceAndDuration() {
        val app = RuntimeEnvironment.getApplication()
        val locations = prepareRecording(app)
        val activity = annasRecorder(app)
        waitFor { activity.currentFragment is IxvaVioModuleFragment }
        val recorder = activity.currentFragment as IxvaVioModuleFragment
        val stats = recorder.requireView().findViewById<ViewGroup>(com.zendelix.alpeadriatrail.R.id.track_stats)
        // Waits for at least two stat slots, the duration and distance read at the end.
        waitFor { stats.childCount >= 2 }

        click(recorder, android.R.drawable.ic_media_play)
        fix(locations, 46.4000, 13.6900, 0)
        fix(locations, 46.4010, 13.6900, 1) // 111 m in 1 min
        click(recorder, android.R.drawable.ic_media_pause)
        fix(locations, 46.5000, 13.8000, 2) // while paused: ignored
        click(recorder, android.R.drawable.ic_media_play)
        fix(locations, 46.4010, 13.6920, 4) // 154 m and 3 min after the last fix: the gap
        fix(locations, 46.4020, 13.6920, 5) // 111 m in 1 min
        // Only the two in-segment steps count, 111 m in 1 min each, giving 222 m in 2 min. The 154
        // m and 3 min between the pause and the next fix are left out.
        assertEquals(listOf("Duration\n2 min", "Distance\n222 m"), (0..1).map { (stats.getChildAt(it) as TextView).text.toString() })
    }

    /** Signed in, a stopped recording's editor saves the entered title and closes back to the recorder. */
    @Test
    fun editorClosesAfterSave() {
        val app = RuntimeEnvironment.getApplication()
        val locations = prepareRecording(app)
        val activity = annasRecorder(app)
        // Waits until the recorder has some visible button before it clicks play.
        waitFor { (activity.currentFragment as? IxvaVioModuleFragment)?.view?.let { v -> buttons(v).any { it.visibility == View.VISIBLE } } == true }
        click(activity.currentFragment as IxvaVioModuleFragment, android.R.drawable.ic_media_play)
        fix(locations, 46.40, 13.69, 0)
        fix(locations, 46.41, 13.69, 1)
        click(activity.currentFragment as IxvaVioModuleFragment, android.R.drawable.ic_menu_close_clear_cancel)
        waitFor { (activity.currentFragment as? TrackEditorModuleFragment)?.viewModel()?.data()?.value != null }
        val editor = activity.currentFragment as TrackEditorModuleFragment
        // The editor's title field is the first child of its content view.
        val title = (editor.contentView() as ViewGroup).getChildAt(0) as android.widget.EditText
        title.requestFocus()
        title.setText("Morning walk")
        editor.toolbar()!!.menu.performIdentifierAction(BaseEditFragment.ITEM_SAVE, 0)
        // After saving, the editor closes and the recorder becomes the current module again.
        waitFor { activity.currentFragment is IxvaVioModuleFragment }
        assertEquals("Morning walk", RepositoryManager.instance(app).tracks.loadBlocking(editor.viewModel().data().value!!.id)?.title)
    }

    /** The stats screen lists the known stats of the descriptions and stores a chosen one in the selected slot. */
    @Test
    fun statsScreenStoresChosenStatForSlot() {
        val controller = ModuleHost.track(Robolectric.buildActivity(AppCompatActivity::class.java))
        controller.get().setTheme(com.zendelix.alpeadriatrail.R.style.AppTheme)
        // Only created here; the fragment is added before start so that its view model can be set
        // up first.
        val activity = controller.create().get()
        val fragment = IxvaVioStatsPreferenceFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val viewModel = ViewModelProvider(fragment)[TrackStatsViewModel::class.java]
        // Slot 1 is selected before the fragment resumes and builds its list, so a choice made on
        // this screen applies to the second slot.
        viewModel.selectedIndex = 1
        controller.start().resume().visible()
        waitFor { viewModel.categoryTreeData.value != null && viewModel.trackStatsCategories.value != null }
        // Hands the loaded category tree to MainActivity's selection, after which the screen lists
        // its stats as preferences.
        MainActivity.selectCategory(viewModel.categoryTreeData.value)
        waitFor { fragment.findPreference<RadioButtonPreference>("pace") != null }

        assertNull(fragment.findPreference("bogus"))
        assertNull(fragment.findPreference("other")) // a group without known stats is left out
        val duration = fragment.findPreference<RadioButtonPreference>("duration")!!
        val pace = fragment.findPreference<RadioButtonPreference>("pace")!!
        assertTrue(!duration.isChecked && !pace.isChecked)
        // The change listener accepts the choice and stores PACE at index 1 of the stats for
        // "cat-track", and the preference becomes checked.
        assertTrue(pace.callChangeListener(true))
        assertEquals(TrackStatsType.PACE, TrackingSettings(activity).getStatsTypes("cat-track")!![1])
        assertTrue(pace.isChecked)
    }

    private val json = ObjectMapper()

    private fun segment(id: String, points: Int, vararg extra: GeoJson): Segment {
        // Builds a line of n points along latitude 46.0 with longitudes 13.0, 13.001 and so on.
        // For n = 3 that is 13.0, 13.001 and 13.002.
        val coordinates = json.createArrayNode().apply { repeat(points) { addArray().add(13.0 + it * 0.001).add(46.0) } }
        val line = GeoJson.builder().type(GeoJson.Type.FEATURE)
            .geometry(GeoJson.builder().type(GeoJson.Type.LINE_STRING).coordinates(coordinates).build()).build()
        return Segment.builder().id(id)
            .meta(Segment.Meta.builder().inputType(Segment.Meta.InputType.RECORDED).build())
            .routes(listOf(GeoJsonFeatureCollection.builder().features(listOf(line) + extra).build())).build()
    }

    /**
     * Each argument is the point count of one segment, with ids s0, s1 and so on. track(50, 50,
     * 50, 5) builds four recorded segments.
     */
    private fun track(vararg points: Int) = Track.builder().id("t1")
        .path(TourPath.builder().segments(points.mapIndexed { i, n -> segment("s$i", n) }).build()).build()

    /** A new track value is always stored; one whose earlier segments lost more than 10 points is reported. */
    @Test
    fun trackUpdatesReportShrunkSegments() {
        val context = RuntimeEnvironment.getApplication()
        val reports = mutableListOf<String>()
        val crashlytics = object : Logger {
            override fun d(tag: String, message: String) {}
            override fun e(tag: String, message: String) { reports += message }
            override fun e(tag: String, message: String, throwable: Throwable?) { reports += message }
        }
        val holder = TrackHolder(context)
        val first = track(50, 50, 50, 5)
        holder.updateTrackValueWithLogging("test", crashlytics, first)
        assertSame(first, holder.value)

        val shrunkBy10 = track(50, 50, 40, 5)
        holder.updateTrackValueWithLogging("test", crashlytics, shrunkBy10)
        // Segment s2 lost 10 points, going from 50 to 40. That is not more than 10, so nothing is
        // reported, yet the value is still replaced.
        assertTrue(reports.isEmpty())
        assertSame(shrunkBy10, holder.value)

        val shrunkBy11 = track(50, 50, 29, 5)
        holder.updateTrackValueWithLogging("test", crashlytics, shrunkBy11)
        assertEquals(1, reports.size)
        // Going from 40 to 29, segment s2 lost 11 points, so exactly one report names it. The
        // comparison is made against the previous value.
        assertTrue(reports[0], reports[0].contains("id=s2"))
        assertSame(shrunkBy11, holder.value)

        holder.updateTrackValueWithLogging("test", crashlytics, null) // fewer segments: only the SDK log
        assertEquals(1, reports.size)
        // A null track is stored as well, without a new report.
        assertNull(holder.value)

        // As GeoJson, only the segment's lines carry its input type.
        val point = GeoJson.builder().type(GeoJson.Type.FEATURE)
            .geometry(GeoJson.builder().type(GeoJson.Type.POINT).coordinates(json.createArrayNode().add(13.0).add(46.0)).build()).build()
        val features = segment("s9", 3, point).segmentToGeoJson().features
        // The line feature carries "recorded" as its input type; the extra point feature carries
        // none.
        assertEquals("recorded", features[0].properties["inputType"])
        assertNull(features[1].properties?.get("inputType"))
    }

    /** The bottom sheet shows the recorded track's category stats, with the user's choices put in. */
    @Test
    fun bottomSheetStatsFollowCategoryAndChoices() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val bike = CategoryTree.builder().id("cat-bike").trackStatsTypes(listOf(TrackStatsType.SPEED, TrackStatsType.DISTANCE)).build()
        val tree = CategoryTree.builder().id("cat-all").trackStatsTypes(listOf(TrackStatsType.DURATION, TrackStatsType.DISTANCE, TrackStatsType.ASCENT))
            .children(listOf(bike)).build()
        // Loads a tree whose root has duration, distance and ascent, and a child "cat-bike" with
        // speed and distance.
        IxvaVio.onTrackTreeLoaded(tree)
        IxvaVio.onTrackUpdated(null)
        TrackingSettings(context).setStatsType("cat-all", 2, TrackStatsType.PACE)
        val viewModel = IxvaVioBottomSheetViewModel(context)
        // Without a track, the root's stats are used with the user's choice put in: slot 2 becomes
        // PACE in place of ASCENT.
        assertEquals(listOf(TrackStatsType.DURATION, TrackStatsType.DISTANCE, TrackStatsType.PACE), viewModel.getTrackStats(context).first())

        IxvaVio.onTrackUpdated(Track.builder().id("t1").category(bike).build())
        // A track in "cat-bike" takes that category's own stats; the PACE choice stored for
        // "cat-all" does not apply to it.
        assertEquals(listOf(TrackStatsType.SPEED, TrackStatsType.DISTANCE), viewModel.getTrackStats(context).first())
        // Resets the static track state so that later tests see no recorded track.
        IxvaVio.onTrackUpdated(null)
    }
}
