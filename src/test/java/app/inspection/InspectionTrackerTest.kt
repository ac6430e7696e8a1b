/*
 * Tests the inspection tracker and its snippet cache against a test backend. A helper signs a test
 * user in, waits for the facilities to load and sends a fix at signpost f1 so that a task exists.
 * The tests then send more fixes and check which facilities the task lists, how a failed update is
 * handled, and what happens without a session. Cache tests check filtering and indexing. After
 * each test the cache index is cleared and the user logged out, so no test sees another's state.
 */
package app.inspection

import android.location.Location
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InspectionTrackerTest {

    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.start() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val user get() = OAX(app).community().user()

    /**
     * Polls for up to about 10 seconds, running pending main-looper work between 20 ms sleeps.
     * Replies need both real time and posted main-thread work to arrive. A condition still false
     * at the deadline fails the test.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }

    /**
     * Builds a fix for the tracker. loc builds the API location used by the cache.
     */
    private fun at(lat: Double, lng: Double) = Location("gps").apply { latitude = lat; longitude = lng }
    private fun loc(lat: Double, lng: Double) = ApiLocation.builder().latitude(lat).longitude(lng).build()
    private fun snippet(id: String, type: OoiType, point: ApiLocation?): OoiSnippet =
        FacilitySnippet.builder().id(id).type(type).title(id).point(point).build()

    @After fun reset() { SnippetCache.clearIndex(); user.logout().sync() }

    /** Anna's tracker with her facilities fetched, and its task created at signpost f1. */
    private fun trackerWithTask(): InspectionTracker {
        user.login("anna", "anna-pass").syncResult().getOrThrow()
        val tracker = InspectionTracker(app)
        val results = mutableListOf<Boolean>()
        tracker.setDataListener(object : InspectionTracker.DataListener {
            override fun onResult(success: Boolean) { results += success }
        })
        // Once the facilities are fetched the listener reports a result, and a signed-in user must
        // get exactly one success.
        await { results.isNotEmpty() }
        assertEquals(listOf(true), results)
        tracker.onLocationsUpdated(listOf(at(0.0, 0.0), at(46.401, 13.69))) // last fix: signpost f1
        // The task is created asynchronously, so the helper waits for it rather than reading it at
        // once.
        await { tracker.getTask() != null }
        return tracker
    }

    @Test
    fun recordsFacilitiesMetAlongTheTrackIntoOneTask() {
        val tracker = trackerWithTask()
        val task = tracker.getTask()!!
        assertEquals(listOf("f1"), task.forContentList.map { it.id })
        assertTrue(task.title.startsWith(app.getString(com.zendelix.navigation.R.string.inspectionOn)))
        assertTrue(SnippetCache.findSnippetsNear(loc(46.401, 13.69)).isEmpty()) // recorded ones leave the cache

        tracker.onLocationsUpdated(listOf(at(46.39, 13.67))) // bridge f2 is added to the same task
        await { tracker.getTask()!!.forContentList.size == 2 }
        assertEquals(listOf("f1", "f2"), tracker.getTask()!!.forContentList.map { it.id })
        // The same localId shows that a second facility extends the existing task instead of
        // starting a new one.
        assertEquals(task.localId, tracker.getTask()!!.localId)
    }

    @Test
    fun facilitiesMetWhileTheTaskIsUpdatedAreAddedByALaterUpdate() {
        val tracker = trackerWithTask()
        // f9 is put into the cache directly, so there is a facility to meet at 46.0, 13.0.
        SnippetCache.addSnippets(listOf(snippet("f9", OoiType.FACILITY, loc(46.0, 13.0))))
        tracker.onLocationsUpdated(listOf(at(46.39, 13.67))) // bridge f2
        tracker.onLocationsUpdated(listOf(at(46.0, 13.0))) // f9, before f2's update returns
        // Only f2 is added by this update. f9 stays out of the task until another fix at its
        // position starts a new update.
        await { tracker.getTask()!!.forContentList.size == 2 }
        tracker.onLocationsUpdated(listOf(at(46.0, 13.0)))
        await { tracker.getTask()!!.forContentList.size == 3 }
        assertEquals(listOf("f1", "f2", "f9"), tracker.getTask()!!.forContentList.map { it.id })
    }

    @Test
    fun aFailedTaskUpdateKeepsTheTaskAndItsFacilities() {
        val tracker = trackerWithTask()
        val task = tracker.getTask()!!
        RepositoryManager.instance(app).tasks.delete(task).sync() // deleted meanwhile: updating it fails
        ShadowLooper.idleMainLooper()
        tracker.onLocationsUpdated(listOf(at(46.39, 13.67))) // bridge f2
        val end = System.currentTimeMillis() + 10_000
        // Waits until the main looper has queued work, which is the update's reply, and then runs
        // it once.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
        ShadowLooper.idleMainLooper() // the update's reply
        assertEquals(task.localId, tracker.getTask()?.localId)
        // The failed update leaves f2 in the cache, so a later update can still record it.
        assertEquals(listOf("f2"), SnippetCache.findSnippetsNear(loc(46.39, 13.67)).map { it.id })
    }

    @Test
    fun noFacilitiesWithoutSessionIsReportedAsFailure() {
        val tracker = InspectionTracker(app)
        val results = mutableListOf<Boolean>()
        tracker.setDataListener(object : InspectionTracker.DataListener {
            override fun onResult(success: Boolean) { results += success }
        })
        await { results.isNotEmpty() }
        // Signed out, the facility fetch reports exactly one failure.
        assertEquals(listOf(false), results)
        tracker.onLocationsUpdated(emptyList())
        // Neither an empty list of fixes nor a nearby lookup creates a task when there are no
        // facilities.
        tracker.addNearbySnippets(loc(46.401, 13.69))
        assertEquals(null, tracker.getTask())
    }

    @Test
    fun cacheKeepsOnlyValidPointsWithinTheirTypesPadding() {
        val poi = snippet("poi", OoiType.POI, loc(46.0, 13.0))
        val tour = snippet("tour", OoiType.TOUR, loc(46.0, 13.0))
        // Four snippets: a POI and a tour at the same point, a POI with no point, and one whose
        // latitude is past 90.
        SnippetCache.addSnippets(listOf(poi, tour, snippet("none", OoiType.POI, null), snippet("bad", OoiType.POI, loc(90.0001, 13.0))))
        assertEquals(setOf("poi", "tour"), SnippetCache.findSnippetsNear(loc(46.0, 13.0)).map { it.id }.toSet())
        // 0.0009 degrees of latitude is about 100 m. The POI's padding does not reach that far,
        // but the tour's does.
        assertEquals(listOf("tour"), SnippetCache.findSnippetsNear(loc(46.0009, 13.0)).map { it.id }) // ~100 m away
        assertTrue(SnippetCache.findSnippetsNear(loc(90.0, 13.0)).isEmpty()) // an invalid point is never indexed
        SnippetCache.removeSnippets(listOf(tour))
        assertEquals(listOf("poi"), SnippetCache.findSnippetsNear(loc(46.0, 13.0)).map { it.id })
        SnippetCache.clearIndex()
        assertTrue(SnippetCache.findSnippetsNear(loc(46.0, 13.0)).isEmpty())
        SnippetCache.addSnippets(listOf(poi)) // a cleared cache is rebuilt on add
        assertEquals(listOf("poi"), SnippetCache.findSnippetsNear(loc(46.0, 13.0)).map { it.id })
    }
}
