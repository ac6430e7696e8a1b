/*
 * Runs SDK calls against a BackendStub started for each test, with the SDK's API URL pointed at it
 * through a system property. Setup clears the SDK's static configuration and repository manager
 * and signs out. Teardown signs out again and stops the backend, so no session or cached manager
 * reaches the next test. The tests cover category trees and their caching, community add-on
 * content that needs a session, and repository sync, which uploads a task only after the facility
 * it refers to has a backend id.
 */
package com.zendelix.sdk

import android.app.Application
import backend.BackendStub
import com.zendelix.sdk.api.NoActiveSessionException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The SDK's calls against the backend stand-in (stubs/server/backend), a fresh one for each test. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkBackendTest {

    /**
     * Started in startBackend and stopped in stopBackend; one test stops it early to show that a
     * call sends no request.
     */
    private lateinit var backend: BackendStub
    private lateinit var oa: OAX

    @Before
    fun startBackend() {
        backend = BackendStub.start(0)
        // The URL is built from the port the backend reports after start(0), so it can only be set
        // once the backend has started.
        System.setProperty(Configuration.API_URL, "http://127.0.0.1:${backend.port()}/")
        // The SDK keeps its configuration, session and repositories in statics: start each test clean.
        OA.sharedConfiguration = null
        // The instance field is private, so reflection clears it; set(null, null) works because
        // the field is static and takes no receiver.
        RepositoryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        oa = OAX(RuntimeEnvironment.getApplication())
        // Signing out here drops any session the shared statics still hold, before the test signs
        // in itself.
        oa.community().user().logout().sync()
    }

    @After
    fun stopBackend() {
        // Ends the session a test signed in: the SDK's statics keep this test's application for later tests.
        oa.community().user().logout().sync()
        // runCatching swallows a failing stop, as when a test has already stopped the backend
        // itself.
        runCatching { backend.stop() }
    }

    /**
     * Flattens a tree in pre-order: the node's id, then each child's ids in child order. A root
     * with children A and B, where A has child C, gives root, A, C, B, so the assertions check
     * order as well as membership.
     */
    private fun CategoryTree.ids(): List<String> = listOf(id) + children.flatMap { it.ids() }

    @Test
    fun categoryTreesArePrunedOrderedAndCachedApartFromMappings() {
        val categories = oa.categories()
        // pruned=true drops the categories no content is filed under, pruned=false keeps them.
        assertEquals(listOf("cat-poi", "cat-poi-view", "cat-poi-culture", "cat-poi-church"), categories.loadTree(OoiType.POI).sync()!!.ids())
        // Unpruned trees for two types come back in the order asked for, TOUR before POI; the next
        // assertion relies on this to take the POI tree at index 1.
        val trees = categories.loadTrees(listOf(OoiType.TOUR, OoiType.POI), false).sync()!!
        assertEquals(listOf(OoiType.TOUR, OoiType.POI), trees.map { it.ooiType })
        // The unpruned POI tree adds cat-poi-museum to the four ids of the pruned one.
        assertEquals(listOf("cat-poi", "cat-poi-view", "cat-poi-culture", "cat-poi-church", "cat-poi-museum"), trees[1].ids())

        // A facility filed under "Bench" changes the pruned tree: the mapping must not be served from the tree's cache entry.
        assertEquals(listOf("cat-facility", "cat-facility-sign", "cat-facility-bridge"), categories.loadTree(OoiType.FACILITY).sync()!!.ids())
        // Creating a facility needs a signed-in session.
        oa.community().user().login("anna", "anna-pass").sync()!!
        oa.cms().communityAddon().createFacility(
            ObjectMappers.getSharedMapper().createObjectNode().put("title", "Lake bench").apply { putObject("category").put("id", "cat-facility-bench") },
        ).sync()!!
        assertEquals(listOf("cat-facility", "cat-facility-sign", "cat-facility-bench", "cat-facility-bridge"),
            categories.loadTreeMapping(OoiType.FACILITY).sync()!!.ids())
        // Asked for again after the new facility, the pruned tree still lacks the bench: the
        // earlier tree comes from its cache entry, while the mapping shows the new facility.
        assertEquals(listOf("cat-facility", "cat-facility-sign", "cat-facility-bridge"), categories.loadTrees(listOf(OoiType.FACILITY)).sync()!!.single().ids())

        // An empty type list answers empty without a request (the stopped backend would fail it).
        backend.stop()
        assertEquals(emptyList<CategoryTree>(), categories.loadTrees(emptyList()).sync())
        assertEquals(emptyList<CategoryTree>(), categories.loadTreeMappings(emptyList()).sync())
    }

    @Test
    fun cmsAddonCreatesContentWithASessionAndNeedsOneForTheLogonOrganization() {
        val cms = oa.cms().communityAddon()
        // Without a session the call fails: syncResult hands back the failure, and exceptionOrNull
        // yields a NoActiveSessionException.
        assertTrue(cms.setLogonOrganization("org1").syncResult().exceptionOrNull() is NoActiveSessionException)

        oa.community().user().login("anna", "anna-pass").sync()!!
        val mapper = ObjectMappers.getSharedMapper()
        val facility = cms.createFacility(mapper.createObjectNode().put("title", "Lake bench").put("locationNumber", "B-100")).sync()!!
        val task = cms.createTask(mapper.createObjectNode().put("title", "Fix the bench").put("isOpen", true)).sync()!!
        // Loading by the returned id gives back the locationNumber sent at creation.
        assertEquals("B-100", cms.loadFacilities(listOf(facility.id)).sync()!!.single().locationNumber)
        val loaded = cms.loadTasks(listOf(task.id)).sync()!!.single()
        assertEquals("Fix the bench" to true, loaded.title to loaded.isOpen)
        // The loadTaskIds result is cast to IdListResponse to read its ids, and the new task's id
        // must be among them.
        assertTrue(task.id in cms.loadTaskIds().sync().let { it as com.zendelix.sdk.api.IdListResponse }.ids)
        // With a session the same call succeeds and returns the signed-in user, whose username is
        // the login name.
        assertEquals("anna", cms.setLogonOrganization("org1").sync()!!.username)
    }

    @Test
    fun repositoryTaskIsStoredQueriedAndUploadedOnlyOnceItsFacilityHasABackendId() {
        oa.community().user().login("anna", "anna-pass").sync()!!
        val manager = RepositoryManager.instance(RuntimeEnvironment.getApplication())
        // The facility is created in the local repository only: it has a localId, but no backendId
        // until it is synced.
        val facility = manager.facilities.create(Facility.builder().title("Lake bench").build()).sync()!!
        val task = manager.tasks.create(
            Task.builder().title("Fix the bench").isOpen(true)
                .forContentList(listOf(RelatedOoi.builder().id(facility.localId).type(OoiType.FACILITY).build())).build(),
        ).sync()!!
        assertEquals("Fix the bench", manager.tasks.load(task.localId).sync()!!.title)
        // An empty query with a null second argument lists the stored tasks, here only the one
        // just created.
        assertEquals(listOf(task.id), manager.tasks.loadIds(TasksRepositoryQuery.builder().build(), null).sync())

        // The related facility is only local: the task upload is skipped and the task stays pending.
        val skipped = manager.syncManager.sync(listOf(manager.tasks))
        assertTrue(task.localId in skipped.unsyncedObjectIds)
        assertNull(manager.tasks.load(task.localId).sync()!!.backendId)

        // Facilities are listed before tasks, so the facility gets its backend id before the task
        // is uploaded.
        val synced = manager.syncManager.sync(listOf(manager.facilities, manager.tasks))
        assertNull(synced.syncError)
        assertTrue(synced.unsyncedObjectIds.isEmpty())
        val backendId = manager.tasks.load(task.localId).sync()!!.backendId
        val uploaded = oa.cms().communityAddon().loadTasks(listOf(backendId)).sync()!!.single()
        assertEquals("Fix the bench", uploaded.title)
        // The uploaded task points at the facility's backend id, not the localId it was created
        // with.
        assertEquals(manager.facilities.load(facility.localId).sync()!!.backendId, uploaded.forContentList.single().id)
    }
}
