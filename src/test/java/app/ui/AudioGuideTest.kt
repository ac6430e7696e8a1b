/*
 * Opens the audio guide screen in the showcase activity with a Robolectric service bound to it. It
 * checks the toolbar, switch, nearby list, permission answers and service start. open registers
 * the service's binder for bind requests before starting the activity, then drains the
 * started-service queue, so later reads of nextStartedService see only starts the test causes.
 * Nearby tests grant location and set a GPS fix before opening; the others grant after.
 */
package app.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.snippet.SnippetAdapter
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.TestBackend
import com.zendelix.showcase.screens.ModuleHost
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import nearby.NearbySnippetsFragment
import org.junit.After
import widgets.EmptyStateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioGuideTest {

    @After fun finish() = ModuleHost.finish()

    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.start() }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open; each test uses it only after opening.
     */
    private lateinit var activity: MainActivity
    /**
     * JUnit builds a new test instance per test, so each test gets a freshly created service.
     */
    private val service = ModuleHost.track(Robolectric.buildService(AudioGuideService::class.java).create()).get()

    /** Opened as the map module opens it: pushed through the activity's navigation. */
    private fun open(): AudioGuideFragment {
        // Registered before the activity starts, so the screen's bind to AudioGuideService
        // connects to this service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioGuideService::class.java), service.onBind(null))
        activity = ModuleHost.start()
        activity.openFragment(AudioGuideFragment.create(), null)
        idle()
        // nextStartedService removes what it returns, so this loop empties the queue.
        while (shadowOf(app).nextStartedService != null) Unit // the bind intent
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as AudioGuideFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showsTitleSwitchAndNearbyList() {
        val f = open()
        assertEquals(activity.getString(com.zendelix.navigation.R.string.audio_guide), f.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        assertFalse(f.audioGuideSwitch!!.isChecked)
        // An empty nearby list is enough for the nearby fragment to be added under its tag.
        f.viewModel.setNearbyItems(emptyList())
        idle()
        assertTrue(f.childFragmentManager.findFragmentByTag("item_snippets_nearby_fragment") is NearbySnippetsFragment)
    }

    @Test
    fun switchingOnAsksForLocationAndStartsServiceOnlyWhenGranted() {
        val f = open()
        val switch: MaterialSwitch = f.audioGuideSwitch!!
        // Setting the switch runs its listener as a tap would.
        switch.isChecked = true
        // no permission yet: asked for, switch back off, nothing started
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // Without permission, the switch is turned back off and nothing is started.
        assertFalse(switch.isChecked)
        assertNull(shadowOf(app).nextStartedService)

        val granted = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Permission is granted and location enabled before the answers, so only the request code
        // decides what follows.
        shadowOf(app).grantPermissions(*granted)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        f.onRequestPermissionsResult(13, granted, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)) // media code: not a location answer
        assertNull(shadowOf(app).nextStartedService)
        // The location code 12 with both permissions granted starts the service with the start
        // action.
        f.onRequestPermissionsResult(12, granted, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals("action_audio_guide_start", shadowOf(app).nextStartedService.action)
    }

    /** The nearby list is given the ids the backend finds around the user and shows those contents. */
    @Test
    fun nearbyListShowsTheAudioContentsNearTheUser() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Permission and a fixed GPS fix are in place before open, so the screen can look up
        // contents around it at once.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.375; longitude = 13.648 })
        }
        val f = open()
        // Returns null until the nearby fragment, its single child and that child's view all
        // exist, so the await keeps polling; child 0 of that view is the list.
        fun titles(): List<String?>? = (f.childFragmentManager.findFragmentByTag("item_snippets_nearby_fragment")?.childFragmentManager
            ?.fragments?.singleOrNull()?.view as? ViewGroup)?.let { (it.getChildAt(0) as RecyclerView).adapter as SnippetAdapter }
            ?.let { a -> (0 until a.itemCount).map { a.getItem(it)!!.title } }
        ModuleHost.await { titles() == listOf("Chapel by the lake", "Church of St. Lucia") }
    }

    @Test
    fun emptyNearbyListInsideTheRegionSaysNothingIsNearby() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.0; longitude = 12.7 }) // no audio within 5 km
        }
        val f = open()
        fun empty() = (f.childFragmentManager.findFragmentByTag("item_snippets_nearby_fragment")?.childFragmentManager
            ?.fragments?.singleOrNull()?.view as? ViewGroup)?.getChildAt(1) as? EmptyStateView
        ModuleHost.await { empty()?.visibility == View.VISIBLE }
        // Only the last line of the empty-state text is the nearby message.
        assertEquals(activity.getString(com.zendelix.navigation.R.string.audio_guide_nearby_empty_message), empty()!!.text.text.lines().last())
    }

    @Test
    fun pickedItemWaitsForGuideToStartAndPlaysOnce() {
        val f = open()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        val item: OoiDetailed = Poi.builder().id("p1").title("Church").build()
        // The item is held as pending while the guide is not yet running, and picking it starts
        // the service.
        f.onItemClick(NearbySnippetsFragment(), item)
        assertEquals(item, f.pendingDetailed)
        val start = shadowOf(app).nextStartedService
        assertEquals("action_audio_guide_start", start.action)
        // Delivering the start command to the bound service is what turns the switch on and clears
        // the pending item.
        service.onStartCommand(start, 0, 1) // the bound service reports it runs
        assertTrue(f.audioGuideSwitch!!.isChecked)
        assertNull(f.pendingDetailed)
    }
}
