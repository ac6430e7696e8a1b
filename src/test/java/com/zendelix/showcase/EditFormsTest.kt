/*
 * Exercises the app's edit forms for facilities, lists and conditions, plus the image and
 * touristic way pickers, under Robolectric against the shared test backend. Each test starts from
 * a reset SDK and, where needed, signs in. It then drives the screens through clicks, typing and
 * direct listener calls, waits for the view model to reach SAVED, and checks the result in the
 * local repository or on the backend. The companion's host() and type() helpers let a test run a
 * fragment outside MainActivity and enter text as a focused field. Every activity built here is
 * registered with ModuleHost, which finishes it after each test.
 */
package com.zendelix.showcase

import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.picker.ImagePickerFragment
import app.picker.TouristicWayPickerFragment
import app.ui.EditBasketFragment
import app.ui.EditConditionFragment
import app.ui.EditFacilityFragment
import app.ui.MyListsModuleFragment
import app.ui.GeometryPickerFragment
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.framework.BaseFragment
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.screens.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The edit forms (facility, list, condition) and the image and touristic way pickers. */
@RunWith(RobolectricTestRunner::class)
class EditFormsTest {

    /**
     * Tears down the activities that ModuleHost started or tracked during the test, so none carry
     * over into the next one.
     */
    @After fun finish() = ModuleHost.finish()

    companion object {
        @BeforeClass @JvmStatic
        fun startBackend() {
            // Starts the backend once for the whole class and points the SDK's API URL property at
            // it, before any test builds an SDK object.
            TestBackend.start()
        }

        // Runs the queued main looper work: posted fragment transactions, LiveData dispatches and
        // click handlers. Results only show up after this.
        fun idle() = ShadowLooper.idleMainLooper()

        /** Hosts [fragment] the way a module shows a sub screen: in an activity with the app theme. */
        fun <F : Fragment> host(fragment: F): F {
            // Tracking the controller lets ModuleHost.finish() destroy this activity after the
            // test.
            val controller = ModuleHost.track(Robolectric.buildActivity(AppCompatActivity::class.java))
            // The theme is set before setup(), because onCreate inflates the views with the
            // activity's current theme and the app's widgets need AppTheme.
            controller.get().setTheme(R.style.AppTheme)
            val activity = controller.setup().get()
            // commitNow attaches the fragment synchronously under the tag "under_test", so its
            // view exists when this returns; idle() then runs whatever the fragment posted.
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "under_test").commitNow()
            idle()
            return fragment
        }

        /** Types [text] the way a user does: the field has the focus. */
        fun type(field: EditText, text: String) {
            field.requestFocus()
            field.setText(text)
            idle()
        }
    }

    private val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshSdk() {
        // The SDK keeps its configuration, session and repositories in statics: start each test clean.
        OA.sharedConfiguration = null
        // Clears the private static singleton by reflection, so the next
        // RepositoryManager.instance() builds fresh repositories on the current configuration.
        RepositoryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Ends any session left by an earlier test; tests that need a user sign in again
        // afterwards.
        OAX(application).community().user().logout().sync()
    }

    /**
     * Returns the screen that MainActivity currently shows in its main container, which is how
     * each test sees where a click navigated.
     */
    private fun module(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    @Test
    fun facilityAddedFromTheMapByAResponsibleIsCreatedOnTheBackend() {
        // The trailing !! fails the test at once if the login returns no result.
        OAX(application).community().user().login("anna", "anna-pass").sync()!!
        val activity = ModuleHost.start()
        val button = activity.mapFragment.facilityButton
        // The facility button appears only after the map screen has loaded its state, so the test
        // waits instead of clicking a hidden view.
        ModuleHost.await { button.visibility == View.VISIBLE }
        button.performClick()
        idle()
        // A new facility opens the point picker first; OK takes the map's centre and goes back to the form.
        val picker = module(activity) as GeometryPickerFragment
        // The picker root's second child holds the buttons; child 1 is OK, as in the condition
        // test below, where child 0 is cancel.
        val ok = (picker.requireView() as ViewGroup).getChildAt(1) as ViewGroup
        ok.getChildAt(1).performClick()
        idle()
        val editor = module(activity) as EditFacilityFragment
        // After OK the form's data must already carry a point; without one the facility could not
        // be saved.
        assertNotNull(editor.viewModel().data().value!!.point)

        type(editor.requireView().findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.edit_text_facility_location_label).editText!!, "Bench at the lake")
        // Categories and responsible persons are passed through the form's selection callbacks
        // rather than through their picker screens.
        editor.onCategoriesSelected(listOf(CategoryTree.builder().id("cat-facility-bench").title("Bench").build()))
        editor.onResponsiblePersonsSelected(listOf("u1" to "Anna Berger", "u2" to "Marko Novak").map { UserSnippet.builder().id(it.first).title(it.second).build() })
        editor.requireView().findViewById<View>(R.id.button_facility_touristic_ways).performClick()
        idle()
        val ways = ModuleHost.child(editor, TouristicWayPickerFragment::class.java)!!
        val tree = ways.childFragmentManager.findFragmentByTag(TouristicWayPickerFragment.FRAGMENT_TAG_TREE_PICKER) as com.zendelix.showcase.framework.TreePickerFragment
        // The backend offers two ways. Checking the second row selects w2, which is the single way
        // asserted on the uploaded facility.
        ModuleHost.await { tree.items.size == 2 }
        ((tree.requireView() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).let { (it as android.widget.CheckBox).isChecked = true }
        editor.onSaveRequested()
        // Saving is asynchronous; the test polls until the edit state reaches SAVED before it
        // looks at any stored data.
        ModuleHost.await { editor.viewModel().editState().value == app.viewmodel.EditViewModel.EditState.SAVED }

        val manager = RepositoryManager.instance(application)
        // Syncs only the facilities repository. A null syncError means the upload succeeded, after
        // which the local entry carries its backend id.
        assertNull(manager.syncManager.sync(listOf(manager.facilities)).syncError)
        val stored = manager.facilities.syncEngine.find(editor.viewModel().data().value!!.localId)!!
        // Loads the facility back from the backend by that id, so the assertions check what was
        // uploaded, not the local copy.
        val uploaded = OAX(application).cms().communityAddon().loadFacilities(listOf(stored.backendId!!)).sync()!!.single()
        assertEquals("Bench at the lake", uploaded.locationLabel)
        assertEquals("cat-facility-bench", uploaded.category.id)
        assertEquals(listOf("w2"), uploaded.touristicWays.map { it.id })
        assertEquals(listOf("u1", "u2"), uploaded.responsiblePersons.map { it.id })
    }

    @Test
    fun newListFromMyListsNeedsATitleAndSavesWithIt() {
        // Signed in: the app's start loads the profile of the session's user.
        OAX(application).community().user().login("anna", "anna-pass").sync()!!
        val activity = ModuleHost.start()
        val lists = ModuleHost.open(activity, MyListsModuleFragment.newBuilder().build())
        val menu = lists.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        // The toolbar menu is inflated asynchronously, so the test waits for the create item
        // before triggering it.
        ModuleHost.await { menu.findItem(R.id.menu_create_basket) != null }
        menu.performIdentifierAction(R.id.menu_create_basket, 0)
        idle()
        val editor = module(activity) as EditBasketFragment
        ModuleHost.await { editor.viewModel().data().value != null }
        val save = editor.toolbar()!!.menu.getItem(0)
        // A fresh list shows the "New List" title, and save stays disabled until some text is
        // entered.
        assertEquals("New List", editor.toolbar()!!.title)
        assertFalse(save.isEnabled)

        type(editor.requireView().findViewById(R.id.edit_text_long), "Best huts")
        // Entering the long text alone is enough to enable save, even though the title is still
        // empty.
        assertTrue(save.isEnabled)
        editor.onSaveRequested()
        idle()
        // Saving without a title does not save; it sets an error on the title field.
        assertNotNull(editor.requireView().findViewById<EditText>(R.id.edit_text_title).error)
        type(editor.requireView().findViewById(R.id.edit_text_title), "Huts")
        // A user's list offers two toolbar items, save and delete, in contrast to the one item of
        // a fixed list checked at the end.
        assertEquals(2, editor.toolbar()!!.menu.size())
        // An image picked through the form's image button is attached to the list.
        editor.imageUploadView()!!.performClick()
        idle()
        val uri = Uri.parse("file:///cache/photo.jpg")
        (editor.childFragmentManager.findFragmentByTag("image_picker") as ImagePickerFragment).onCropResult(pe.CropImageDialogFragment.newInstance(uri, uri), uri)
        // The picker removes itself once it has handed the image to the form; the second save
        // waits for that.
        ModuleHost.await { ModuleHost.child(editor, ImagePickerFragment::class.java) == null }
        editor.onSaveRequested()
        ModuleHost.await { editor.viewModel().editState().value == app.viewmodel.EditViewModel.EditState.SAVED }
        val stored = RepositoryManager.instance(application).baskets.load(editor.viewModel().data().value!!.localId).sync()!!
        assertEquals("Huts", stored.title)
        assertEquals("Best huts", stored.texts.long)
        // The stored list keeps the cropped image's URI string under "image_uri".
        assertEquals(listOf(uri.toString()), stored.images.map { it.get("image_uri") })

        // The fixed lists (my map, recently viewed) offer save only, a user's list save and delete.
        val myMap = host(EditBasketFragment.create(BasketsRepository.BasketId.MY_MAP.localId))
        // MY_MAP is one of the fixed lists, so its editor shows only the save item.
        assertEquals(1, myMap.toolbar()!!.menu.size())
    }

    @Test
    fun conditionIsSavedOnlyWithItsPointAndCancelReopensThePicker() {
        val activity = ModuleHost.start()
        val editor = ModuleHost.open(activity, EditConditionFragment.createFragment())
        // Reads the picker again on every call, because cancel replaces it with a new instance.
        fun picker() = editor.childFragmentManager.findFragmentByTag("geometry_picker_backstack_tag") as GeometryPickerFragment?
        fun pickerButton(index: Int) = ((picker()!!.requireView() as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(index)
        // A new report opens the map picker and cannot be saved without its point.
        ModuleHost.await { picker() != null }
        // The new report is saved before any point has been picked.
        editor.onSaveRequested()
        idle()
        assertNull(editor.viewModel().data().value!!.point)
        // Without a point the save does not reach SAVED and the point stays null.
        assertNotEquals(app.viewmodel.EditViewModel.EditState.SAVED, editor.viewModel().editState().value)
        // Cancel opens the picker again; OK takes the map's centre.
        val first = picker()
        pickerButton(0).performClick()
        idle()
        ModuleHost.await { picker() != null && picker() !== first }
        pickerButton(1).performClick()
        idle()
        type(editor.requireView().findViewById(R.id.edit_text_condition_text), "Trail icy after the bridge")
        type(editor.requireView().findViewById(R.id.edit_text_condition_risk_description), "Slippery")
        editor.onSaveRequested()
        ModuleHost.await { editor.viewModel().editState().value == app.viewmodel.EditViewModel.EditState.SAVED }
        val saved: Condition = editor.viewModel().data().value!!
        assertNotNull(saved.point)
        assertEquals("Trail icy after the bridge", saved.texts.long)
        // With no teaser entered, the saved teaser equals the long text.
        assertEquals("Trail icy after the bridge", saved.teaserText)
        assertEquals("Slippery", saved.texts.riskDescription)
    }

    @Test
    fun conditionUnderAParentTypedInBeforeTheParentLoadsOpensOneMapPicker() {
        val activity = ModuleHost.start()
        // A local facility acts as the parent; the form loads it asynchronously by its localId.
        val bridge = RepositoryManager.instance(activity).facilities.create(Facility.builder().title("Bridge over the creek").build()).sync()!!
        val editor = ModuleHost.open(activity, EditConditionFragment.createFragment(parentId = bridge.localId))
        val text = editor.requireView().findViewById<EditText>(R.id.edit_text_condition_text)
        text.requestFocus()
        text.setText("Ice") // before the parent's load answers
        // Two edits arrive before the parent has loaded. Both could trigger the picker, yet the
        // back stack must end up with one entry.
        text.setText("Ice on the bridge")
        ModuleHost.await { editor.childFragmentManager.findFragmentByTag("geometry_picker_backstack_tag") != null }
        // Lets all pending work finish, so that a second, late picker would also be on the back
        // stack when it is counted.
        ModuleHost.settle()
        assertEquals(1, editor.childFragmentManager.backStackEntryCount)
    }

    /** Signed in: a condition saved with two picked photos goes up with them when My page syncs, and its list shows it with anna's own. */
    @Test
    fun conditionWithPickedImagesReachesTheBackendAndComesBackInMyPageList() {
        OAX(application).community().user().login("anna", "anna-pass").sync()!!
        val activity = ModuleHost.start()
        val editor = ModuleHost.open(activity, EditConditionFragment.createFragment())
        val picker = { editor.childFragmentManager.findFragmentByTag("geometry_picker_backstack_tag") as GeometryPickerFragment? }
        ModuleHost.await { picker() != null }
        ((picker()!!.requireView() as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        type(editor.requireView().findViewById(R.id.edit_text_condition_text), "Rockfall below the hut")
        for (photo in listOf("first photo", "second photo")) {
            // As the picker's crop hands them on: the app's file provider's URIs of its cache copies.
            val file = java.io.File(application.cacheDir, "$photo.jpg").apply { writeText(photo) }
            // The URI goes through the app's FileProvider authority, packageName +
            // ".fileprovider". The photo's text becomes the file's content and is checked again
            // after the upload.
            val uri = androidx.core.content.FileProvider.getUriForFile(application, application.packageName + ".fileprovider", file)
            editor.imageUploadView()!!.performClick()
            idle()
            ModuleHost.child(editor, ImagePickerFragment::class.java)!!.onCropResult(pe.CropImageDialogFragment.newInstance(uri, uri), uri)
            ModuleHost.await { ModuleHost.child(editor, ImagePickerFragment::class.java) == null }
        }
        editor.onSaveRequested()
        ModuleHost.await { editor.viewModel().editState().value == app.viewmodel.EditViewModel.EditState.SAVED }

        // My page's conditions list syncs them; opened again, it shows the uploaded report and anna's two, not marko's.
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.nav_community
        idle()
        val myPage = module(activity) as app.ui.MyPageFragment
        val anna = com.zendelix.sdk.objects.ooi.verbose.User.builder().id("u1").build()
        mypage.MyPageAction.OPEN_CONDITIONS.execute(myPage, anna, null)
        // Returns the saved report's backend id, which stays null until the sync has uploaded it.
        val stored = { RepositoryManager.instance(application).conditions.syncEngine.find(editor.viewModel().data().value!!.localId)?.backendId }
        // Each await can time out; runCatching swallows that, so up to six waits run before the
        // assertion below decides.
        repeat(6) { if (stored() == null) runCatching { ModuleHost.await { stored() != null } } } // the start's sync runs first
        assertNotNull(stored())
        // Going back and reopening the list reloads it, now including the uploaded report.
        activity.onBackPressedDispatcher.onBackPressed()
        mypage.MyPageAction.OPEN_CONDITIONS.execute(myPage, anna, null)
        idle()
        val rows = ((module(activity) as app.ui.MapSearchFragment).listFragment!!.requireView() as ViewGroup).getChildAt(0) as androidx.recyclerview.widget.RecyclerView
        fun shown() = (rows.adapter as app.snippet.SnippetAdapter).let { a -> (0 until a.itemCount).map { a.getItem(it) as Condition } }
        // Three rows are expected: the user's two existing reports, c1 and c2, plus the new one.
        ModuleHost.await { shown().size == 3 }
        assertEquals(listOf("Rockfall below the hut"), shown().filter { it.id != "c1" && it.id != "c2" }.map { it.teaserText })
        val images = OAX(application).cms().communityAddon().loadContents(listOf(stored()!!)).sync()!!.single().images
        val base = System.getProperty(com.zendelix.sdk.Configuration.API_URL) + "alpeadriatrail/img/"
        // Each image fetched from the backend's small rendition reads back as the text written
        // into its file, in picking order, so both photos arrived intact.
        assertEquals(listOf("first photo", "second photo"), images.map { java.net.URL(base + it.id + "/small").readText() })
    }

    /** A screen that opens the pickers as its children, as the app's modules do. */
    class PickerHost : BaseFragment(), ImagePickerFragment.ImagePickerListener, TouristicWayPickerFragment.SelectionListener {
        /**
         * Returned from onImageUriSelected. False means the host declines the URI, so the picker
         * builds an image item itself.
         */
        var takeUri = false
        val uris = mutableListOf<Uri>()
        var images: List<Image>? = null
        var ways: List<String>? = null
        /**
         * Every URI is recorded, whether or not it is taken. Over the two crops of the picker
         * test, uris therefore holds the URI twice.
         */
        override fun onImageUriSelected(fragment: ImagePickerFragment, uri: Uri, location: android.location.Location?) = takeUri.also { uris.add(uri) }
        override fun onImagesChosen(fragment: ImagePickerFragment, images: List<Image>) { this.images = images }
        /**
         * Keeps only the ids of the ways chosen so far. Each call replaces the earlier list.
         */
        override fun onTouristicWaysSelected(touristicWays: List<PlatformDataObject>) { ways = touristicWays.map { it.id } }
    }

    @Test
    fun imagePickerHandsCroppedImagesToTheScreenThatOpenedIt() {
        // Hosted through host(), so the pickers attach as children of a themed AppCompatActivity
        // screen.
        val screen = host(PickerHost())
        fun open() = ImagePickerFragment.newInstance().also {
            // Every call adds a new picker under the same tag, after the previous one has closed.
            screen.childFragmentManager.beginTransaction().add(it, "picker").commitNow()
            idle()
        }
        val uri = Uri.parse("file:///cache/photo.jpg")
        // The screen does not take the URI: the picker makes a local image item of it and closes.
        var picker = open()
        picker.onCropResult(pe.CropImageDialogFragment.newInstance(uri, uri), uri)
        ModuleHost.await { !picker.isAdded }
        // Declined URI: the screen receives one image item whose "image_uri" is the cropped URI.
        assertEquals(listOf(uri.toString()), screen.images?.map { it.get("image_uri") })
        assertFalse(picker.isAdded)

        // The screen takes the URI itself; a failed crop or a cancelled request only close the picker.
        screen.takeUri = true
        screen.images = null
        picker = open()
        picker.onCropResult(pe.CropImageDialogFragment.newInstance(uri, uri), uri)
        idle()
        // The first URI was recorded during the declined crop, the second during this one. No
        // image item is made when the URI is taken.
        assertEquals(listOf(uri, uri), screen.uris)
        assertNull(screen.images)
        assertFalse(picker.isAdded)
        picker = open()
        // A cancelled activity result produces nothing; the picker just removes itself.
        picker.onActivityResult(2, android.app.Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(picker.isAdded)
    }

    @Test
    fun touristicWayPickerPreselectsAndReportsTheChosenWays() {
        val screen = host(PickerHost())
        // Preselects w2, so the tree picker starts with that way checked.
        val picker = TouristicWayPickerFragment.newBuilder().setPreselectedItems(listOf("w2")).build()
        screen.childFragmentManager.beginTransaction().add(picker, "ways").commitNow()
        val tree = picker.childFragmentManager.findFragmentByTag(TouristicWayPickerFragment.FRAGMENT_TAG_TREE_PICKER) as com.zendelix.showcase.framework.TreePickerFragment
        // The ways come from the backend's platform data.
        ModuleHost.await { tree.items.size == 2 }
        // Titles and order come from the backend's platform data, which has two ways.
        assertEquals(listOf("Alpe Adria Trail", "Via Alpina"), tree.items.map { it.title })
        assertEquals(listOf("w2"), tree.selectedItems.map { it.id })
        val rows = (tree.requireView() as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        (rows.getChildAt(0) as android.widget.CheckBox).isChecked = true
        // Checking the first row reports both ways, w1 followed by the preselected w2.
        assertEquals(listOf("w1", "w2"), screen.ways)
        (rows.getChildAt(1) as android.widget.CheckBox).isChecked = false
        // Unchecking the second row leaves only w1 in the latest report.
        assertEquals(listOf("w1"), screen.ways)
    }
}
