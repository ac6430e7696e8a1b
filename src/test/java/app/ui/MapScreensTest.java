/*
 * Robolectric tests for the map search module and the route planner map module, run against a
 * TestBackend that starts once for the class. Each test starts the main activity through
 * ModuleHost, reads the module out of the main fragment container, and drives it through its
 * search view, tabs, chips, map controller callbacks and the bottom navigation bar. The helpers
 * open and submit type into the search view and fire the keyboard's search action. The helpers
 * rows and titles read adapter contents, and ModuleHost.await polls until the results the backend
 * sends have arrived. The @After hook finishes the host so no activity carries over into the next
 * test.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileMapListener;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.framework.views.ExtendedSearchBar;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapSnippetPanel;

import alert.AlertDialogFragment;
import app.detail.OoiDetailFragment;
import app.filter.chips.ChipAdapter;
import app.snippet.SnippetAdapter;
import app.snippet.SnippetListFragment;
import app.snippet.views.DurationText;
import app.snippet.views.ElevationText;
import app.snippet.views.LengthText;
import app.viewmodel.EditViewModel;
import helpers.SnippetFactory;
import navigation.NavTarget;
import navigation.Screens;
import com.zendelix.showcase.screens.ModuleHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The map search screen (first module) and the route planner map module with its elevation profile. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * Runs after every test, including failed ones, so the activity a test started is torn down
     * before the next test starts its own.
     */
    @After
    public void finish() {
        ModuleHost.finish();
    }

    /**
     * Runs once before any test in the class. Every search, login, sync and upload below is
     * answered by this backend.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Idling the main looper lets the posted fragment transactions commit, so module() finds the
     * first module in the container. Tests that call ModuleHost.start() directly skip this idle
     * and depend on a later looper drain.
     */
    private static MainActivity start() {
        MainActivity activity = ModuleHost.start();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Navigation replaces the fragment in this container, so tests call this again after each
     * navigation instead of keeping an older reference.
     */
    private static Fragment module(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.zendelix.alpeadriatrail.R.id.main_fragment_container);
    }

    @Test
    public void firstModuleIsTheMapSearchWithItsSearchBar() {
        MainActivity activity = start();
        Fragment module = module(activity);
        // The fragment's string form is the failure message, so a failing run names the module
        // that was actually shown.
        assertTrue(String.valueOf(module), module instanceof MapSearchFragment);
        ExtendedSearchBar bar = module.getView().findViewById(com.zendelix.alpeadriatrail.R.id.search_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.getString(com.zendelix.navigation.R.string.search_placeholder), String.valueOf(bar.getHint()));
    }

    @Test
    public void searchOffersSuggestionsMovesTheMapAndShowsResultsInListAndMap() {
        MainActivity activity = start();
        MapSearchFragment search = (MapSearchFragment) module(activity);
        // A one-element array lets the lambda store the controller, because Java lambdas can
        // capture only effectively final locals. The slot stays null until the callback has run.
        MapBoxFragment.MapController[] map = new MapBoxFragment.MapController[1];
        search.withMapController(c -> map[0] = c);
        // The suggestions fragment's root view is the ListView whose adapter rows() reads.
        ListView suggestions = (ListView) search.suggestFragment.getView();

        // Typing offers the bridge from the backend; picking a typed coordinate moves the camera.
        open(search);
        search.searchView.getEditText().setText("Bri");
        // Suggestions come from the backend, so the test polls until the matching title is among
        // the rows.
        ModuleHost.await(() -> rows(suggestions).contains("Bridge over the creek"));
        search.searchView.getEditText().setText("46.40, 13.70");
        ShadowLooper.idleMainLooper();
        // The typed coordinate shows up as a suggestion row of its own. lastIndexOf takes the last
        // row with that exact text.
        int at = rows(suggestions).lastIndexOf("46.40, 13.70");
        // The view is null and both position and id are the row index, which is enough for the
        // list's item click listener.
        suggestions.performItemClick(null, at, at);
        ShadowLooper.idleMainLooper();
        // With a 1e-9 tolerance, the camera target must be the typed coordinate itself: latitude
        // 46.40 and longitude 13.70.
        assertEquals(46.40, map[0].cameraPosition().target.getLatitude(), 1e-9);
        assertEquals(13.70, map[0].cameraPosition().target.getLongitude(), 1e-9);

        // Submitting "Bridge" shows it in the list and on the map, with no error dialog.
        submit(search, "Bridge");
        SnippetListFragment list = search.getListFragment();
        ModuleHost.await(() -> titles(list).equals(List.of("Bridge over the creek")));
        assertEquals("Bridge over the creek", map[0].currentOverlays().getSnippets().get(0).getTitle());
        // An error would appear as an AlertDialogFragment among the search's child fragments, so
        // none may be present.
        for (Fragment f : search.getChildFragmentManager().getFragments()) assertFalse(f instanceof AlertDialogFragment);

        // LIST shows the list, MAP the map.
        View container = search.getView().findViewById(com.zendelix.alpeadriatrail.R.id.fragment_container_list);
        // As the assertions show, tab 1 shows the list container and tab 0 hides it again for the
        // map.
        search.getTabLayout().getTabAt(1).select();
        assertEquals(View.VISIBLE, container.getVisibility());
        search.getTabLayout().getTabAt(0).select();
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(search.getNavigationState().isActive("navigation_item_map"));

        // A blank query searches the area without a text: every content around the camera.
        submit(search, "   ");
        // A whitespace-only query counts as no text, and the area around the current camera yields
        // six contents from the backend.
        ModuleHost.await(() -> titles(list).size() == 6);

        // The Church filter, handed on as the app forwards a filter to the search section.
        Intent forward = new Intent("com.zendelix.FORWARDED_TO_NAVIGATION_BAR_VIEW_MENU_ITEM")
                .putExtras(Screens.newMapSearch(null, FilterQueryX.builder().set("category", "cat-poi-church").build()).getArguments());
        search.getNavigator().navigateTo(NavTarget.SEARCH, forward);
        ShadowLooper.idleMainLooper();
        // Navigating may put a new search fragment in place, so it is looked up again rather than
        // reusing search.
        SnippetListFragment churches = ((MapSearchFragment) module(activity)).getListFragment();
        ModuleHost.await(() -> titles(churches).equals(List.of("Church of St. Lucia")));
    }

    @Test
    public void aTypeFilterListsOnlyThatTypeAndItsChipTakesItAway() {
        MapSearchFragment search = atTheTrail((MapSearchFragment) module(start()));
        submit(search, "pass");
        SnippetListFragment list = search.getListFragment();
        // At the trail camera, "pass" matches two contents of different types.
        ModuleHost.await(() -> titles(list).size() == 2);

        // Choosing "Tours" lists the tour with its metrics, under the type's chip.
        ViewGroup types = search.getView().findViewById(com.zendelix.alpeadriatrail.R.id.search_type_selector);
        // The type selector's children are TextViews, and each child labelled "Tours" is clicked.
        for (int i = 0; i < types.getChildCount(); i++) if (((TextView) types.getChildAt(i)).getText().toString().equals("Tours")) types.getChildAt(i).performClick();
        ModuleHost.await(() -> titles(list).equals(List.of("Stage 1: Valley to pass")));
        // Measuring and laying out by hand makes the RecyclerView bind its rows, so getChildAt(0)
        // returns a real row view.
        View row = laidOut((RecyclerView) ((ViewGroup) list.getView()).getChildAt(0)).getChildAt(0);
        // The expected text is built with the same formatters the row uses, so the check holds
        // whatever units the device uses. The four values are duration, length, ascent and descent
        // in that order.
        assertEquals(DurationText.of(245).toText() + " " + LengthText.format(12400) + " " + ElevationText.format(820) + " " + ElevationText.format(310),
                text(row, com.zendelix.alpeadriatrail.R.id.text_duration) + " " + text(row, com.zendelix.alpeadriatrail.R.id.text_length)
                + " " + text(row, com.zendelix.alpeadriatrail.R.id.text_ascent) + " " + text(row, com.zendelix.alpeadriatrail.R.id.text_descent));
        RecyclerView chips = laidOut(search.getView().findViewById(com.zendelix.alpeadriatrail.R.id.filter_chips));
        // The chip is read from the adapter's chip list, so its label shows the type filter that
        // was applied.
        assertEquals("Tours", ((ChipAdapter) chips.getAdapter()).chips.get(0).getLabel());

        // Removing the chip lists all types again.
        chips.getChildAt(0).performClick();
        // With the chip gone the type filter is dropped, and both earlier results return.
        ModuleHost.await(() -> titles(list).size() == 2);
    }

    @Test
    public void theResultsShowInThePanelOverTheMapAndOpenFromThere() {
        MainActivity activity = start();
        MapSearchFragment search = atTheTrail((MapSearchFragment) module(activity));
        submit(search, "Bridge");
        MapSnippetPanel panel = search.getView().findViewById(com.zendelix.alpeadriatrail.R.id.snippet_panel);
        // The panel over the map fills asynchronously, so the test waits until it is visible and
        // holds exactly one item.
        ModuleHost.await(() -> panel.getVisibility() == View.VISIBLE && panel.getAdapter().getItemCount() == 1);
        // The map tab stays selected, so the list container remains hidden while the panel shows
        // the results.
        assertEquals(View.GONE, search.getView().findViewById(com.zendelix.alpeadriatrail.R.id.fragment_container_list).getVisibility());

        // Clicking the panel row selects its snippet and navigates to the detail module, which
        // replaces the search in the container.
        laidOut(panel).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Bridge over the creek", search.getSelectedSnippet().getTitle());
        assertTrue(String.valueOf(module(activity)), module(activity) instanceof OoiDetailFragment);
    }

    /** A region from the travel guide card lists only the contents within its bounds, under a chip naming it; "Everywhere" lists all again. */
    @Test
    public void aRegionListsOnlyItsContentsUnderItsChip() {
        MainActivity activity = ModuleHost.start();
        MapSearchFragment search = (MapSearchFragment) module(activity);
        // Zoom 12 narrows the visible area so that the church lies outside it, as the assertion
        // below checks.
        search.withMapController(c -> c.moveCamera(new CameraPosition.Builder().target(new LatLng(46.40, 13.70)).zoom(12).build()));
        submit(search, "   ");
        SnippetListFragment list = search.getListFragment();
        // The travel guide card needs the nearest region, so the test waits for both the results
        // and the region.
        ModuleHost.await(() -> !titles(list).isEmpty() && search.searchViewModel.getNearestRegion().getValue() != null);
        // The church is outside the visible area but inside the region, which is what makes the
        // region switch observable.
        assertFalse(titles(list).contains("Church of St. Lucia"));

        // Clicking the card replaces the area with the region's bounds and puts the region's name
        // on the area chip.
        search.travelGuideCard.performClick();
        List<String> inRegion = List.of("Church of St. Lucia", "Eagle view", "Stage 1: Valley to pass", "Signpost at the pass", "Bridge over the creek", "Chapel by the lake");
        ModuleHost.await(() -> titles(list).containsAll(inRegion));
        // "Trail census" lies outside the region, so it shows only once the region is dropped.
        assertFalse(titles(list).contains("Trail census"));
        TextView chip = search.searchView.findViewById(com.zendelix.alpeadriatrail.R.id.search_area_chip);
        assertEquals("Julian Alps", chip.getText().toString());

        open(search);
        // Clicking the area chip while the search is open switches away from the region. The
        // search action then reruns the query, and the list grows to include the census.
        chip.performClick();
        search.searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ModuleHost.await(() -> titles(list).containsAll(inRegion) && titles(list).contains("Trail census"));

        // Back to the visible map area (the search state outlives the screen), and the search ends.
        open(search);
        chip.performClick();
        search.searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Delayed tasks run too, so whatever the editor action posted has finished before the
        // search is ended.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        search.startSearchButton.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Signed in: the legend lies below the search's top bar, an ended search leaves no markers, and Community opens after a search. */
    @Test
    public void communityOpensAfterASearch() {
        // The login syncs before the activity starts, so the app starts signed in.
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("anna", "anna-pass").sync();
        MainActivity activity = start();
        MapSearchFragment search = atTheTrail((MapSearchFragment) module(activity));
        ModuleHost.await(() -> activity.mapFragment.legendView.getContentView() != null);
        // getLocationInWindow fills each array with {x, y}, so index 1 is the top edge in window
        // coordinates.
        int[] legend = new int[2], bar = new int[2];
        activity.mapFragment.legendView.getContentView().getLocationInWindow(legend);
        View appBar = search.requireView().findViewById(com.zendelix.alpeadriatrail.R.id.app_bar_start);
        appBar.getLocationInWindow(bar);
        // The legend's top must not be above the bar's bottom. For example, a bar at y 0 with
        // height 56 requires a legend y of 56 or more.
        assertTrue(legend[1] + " under the bar", legend[1] >= bar[1] + appBar.getHeight());

        MapBoxFragment.MapController[] map = new MapBoxFragment.MapController[1];
        search.withMapController(c -> map[0] = c);
        submit(search, "Bridge");
        // The single "Bridge" result must reach the map overlays before the search is ended.
        ModuleHost.await(() -> map[0].currentOverlays().getSnippets().size() == 1);
        search.startSearchButton.performClick();
        ShadowLooper.idleMainLooper();
        // Ending the search clears every snippet from the map overlays.
        assertTrue(map[0].currentOverlays().getSnippets().isEmpty());

        submit(search, "Bridge");
        ((BottomNavigationView) activity.findViewById(com.zendelix.alpeadriatrail.R.id.bottom_navigation_view)).setSelectedItemId(com.zendelix.alpeadriatrail.R.id.nav_community);
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(module(activity)), module(activity) instanceof MyPageFragment);
    }

    /**
     * Moves the camera to the trail at 46.40, 13.70 without setting a zoom. The move runs inside
     * the callback, once withMapController hands over the controller.
     */
    private static MapSearchFragment atTheTrail(MapSearchFragment search) {
        search.withMapController(c -> c.moveCamera(new CameraPosition.Builder().target(new LatLng(46.40, 13.70)).build()));
        return search;
    }

    /**
     * The exact 4000 by 400 pixel size leaves room for the first child of both a horizontal panel
     * and a vertical list, so getChildAt(0) is not null after layout.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 400);
        return list;
    }

    /**
     * Casts the found view to TextView, so the id must belong to a TextView in the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A tour tapped in the search list opens its detail: title, category, text and metrics in the device's units. */
    @Test
    public void tourFromTheSearchListShowsItsDetail() {
        MainActivity activity = start();
        MapSearchFragment search = (MapSearchFragment) module(activity);
        MapBoxFragment.MapController[] map = new MapBoxFragment.MapController[1];
        search.withMapController(c -> map[0] = c);
        // The camera can only be moved once the controller and its map settings exist.
        ModuleHost.await(() -> map[0] != null && map[0].getMapSettings() != null);
        // The search covers the map's area: the map is moved to the tour.
        map[0].moveCamera(new CameraPosition.Builder().target(new LatLng(46.38, 13.65)).zoom(12).build());
        ShadowLooper.idleMainLooper();
        submit(search, "Stage");
        SnippetListFragment list = search.getListFragment();
        ModuleHost.await(() -> titles(list).equals(List.of("Stage 1: Valley to pass")));
        // Tab 1 shows the list, whose rows must be laid out as child views before one can be
        // clicked.
        search.getTabLayout().getTabAt(1).select();
        RecyclerView rows = (RecyclerView) ((ViewGroup) list.getView()).getChildAt(0);
        ModuleHost.await(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        OoiDetailFragment detail = (OoiDetailFragment) module(activity);
        // The detail content loads asynchronously, so the views are read only once getDetailed()
        // is set.
        ModuleHost.await(() -> detail.getDetailed() != null);
        View view = detail.requireView();
        assertEquals("Stage 1: Valley to pass", text(view, com.zendelix.alpeadriatrail.R.id.title));
        assertEquals("Long distance trail", text(view, com.zendelix.alpeadriatrail.R.id.text_category));
        assertEquals("From the valley floor up to the pass.", text(view, com.zendelix.alpeadriatrail.R.id.text_description));
        assertEquals(LengthText.format(12400), text(view, com.zendelix.alpeadriatrail.R.id.text_length));
        // This is fixed text, while the list row used DurationText.of(245). The two agree if 245
        // counts minutes, since 4 × 60 + 5 = 245.
        assertEquals("4:05 h", text(view, com.zendelix.alpeadriatrail.R.id.text_duration));
        assertEquals(ElevationText.format(820), text(view, com.zendelix.alpeadriatrail.R.id.text_ascent));
    }

    /**
     * Shows the search view and runs delayed UI tasks, so the editor is ready before a test types
     * into it.
     */
    private static void open(MapSearchFragment search) {
        search.searchView.show();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /**
     * Fires the same editor action the keyboard's search key sends. The delayed tasks that run
     * afterwards let the search start before the caller begins polling.
     */
    private static void submit(MapSearchFragment search, String text) {
        open(search);
        search.searchView.getEditText().setText(text);
        search.searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /**
     * String.valueOf turns each adapter item into its text, including a null item, which becomes
     * "null".
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /**
     * The list fragment's root holds the RecyclerView as its first child. Titles come from the
     * SnippetAdapter's items rather than from bound views, so rows that are not yet laid out still
     * count.
     */
    private static List<String> titles(SnippetListFragment list) {
        List<String> out = new ArrayList<>();
        RecyclerView rows = (RecyclerView) ((ViewGroup) list.getView()).getChildAt(0);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) out.add(((SnippetAdapter) rows.getAdapter()).getItem(i).getTitle());
        return out;
    }

    @Test
    public void onlySingleTypesShownOnTheMapSupportTheMapFilter() {
        // No filter, or a single "tour" type, supports the map filter, while a single "user" type
        // does not. The two-argument form also rejects "user,tour" when its flag is false.
        assertTrue(MapSearchFragment.supportsMapFilter(null));
        assertTrue(MapSearchFragment.supportsMapFilter(FilterQueryX.builder().set("type", "tour").build()));
        assertFalse(MapSearchFragment.supportsMapFilter(FilterQueryX.builder().set("type", "user").build()));
        assertFalse(MapSearchFragment.supportsMapFilter(FilterQueryX.builder().set("type", "user,tour").build(), false));
    }

    @Test
    public void routePlannerModuleShowsElevationProfilePositionOnTheMap() {
        MainActivity activity = start();
        BottomNavigationView bar = activity.findViewById(com.zendelix.alpeadriatrail.R.id.bottom_navigation_view);
        bar.setSelectedItemId(com.zendelix.alpeadriatrail.R.id.nav_route_planner);
        ShadowLooper.idleMainLooper();
        Fragment module = module(activity);
        // The class is compared exactly, so a subclass of MapModuleFragment would fail this check.
        assertEquals(MapModuleFragment.class, module.getClass());
        MapModuleFragment map = (MapModuleFragment) module;

        // The listener is given the map module, and it places and removes the elevation marker
        // through that module's map.
        OoiElevationProfileMapListener listener = new OoiElevationProfileMapListener(map);
        MapBoxFragment.MapController[] controller = new MapBoxFragment.MapController[1];
        map.withMapController(c -> controller[0] = c);
        ShadowLooper.idleMainLooper();
        assertNotNull(controller[0]);

        listener.onLocationSelected(ApiLocation.builder().latitude(46.5).longitude(13.8).build(), "812 m");
        // The marker is looked up by its fixed id, so every call below refers to one marker slot.
        Marker marker = controller[0].findMarker("elevation_profile_marker");
        assertEquals("812 m", marker.getTitle());
        // Without a title the marker stays; a new title moves the same marker.
        listener.onLocationSelected(ApiLocation.builder().latitude(46.6).longitude(13.9).build(), null);
        // A null title leaves the marker where it was, at the earlier latitude 46.5.
        assertEquals(46.5, controller[0].findMarker("elevation_profile_marker").getPosition().getLatitude(), 1e-9);
        listener.onLocationSelected(ApiLocation.builder().latitude(46.6).longitude(13.9).build(), "900 m");
        // The same Marker object is returned after the move, so the marker was updated rather than
        // replaced.
        assertEquals(marker, controller[0].findMarker("elevation_profile_marker"));
        assertEquals("900 m", marker.getTitle());
        assertEquals(46.6, marker.getPosition().getLatitude(), 1e-9);
        listener.onInteractionEnd();
        // Ending the interaction removes the marker completely.
        assertNull(controller[0].findMarker("elevation_profile_marker"));

        // A long press expands the profile (map sync on), a second one collapses it again.
        OoiElevationProfileView profile = new OoiElevationProfileView(activity);
        profile.setListener(listener);
        // performLongClick returns true when the long press is handled, and the first long press
        // expands the profile.
        assertTrue(profile.performLongClick());
        assertTrue(profile.isExpanded());
        listener.onLocationSelected(ApiLocation.builder().latitude(46.5).longitude(13.8).build(), "812 m");
        profile.performLongClick();
        assertFalse(profile.isExpanded());
        // Collapsing the profile removes the marker that was placed while it was expanded.
        assertNull(controller[0].findMarker("elevation_profile_marker"));
    }

    /** A pro user sending the buddy beacon: after a card closed by a tap, a second tapped place shows its card, and the beacon's banner is back. */
    @Test
    public void aSecondPlaceTappedAfterATapCloseShowsItsCard() throws Exception {
        // A pro user, a login that syncs, and beacon recipients are all set up before the activity
        // starts, so the module opens while the beacon is sending.
        TestBackend.addProUser("tessa");
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("tessa", "tessa-pass").sync();
        BuddyBeaconSettings beacon = BuddyBeaconSettings.Holder.getInstance(RuntimeEnvironment.getApplication());
        beacon.setRecipients(List.of("u1", "u3"));
        MainActivity activity = ModuleHost.start();
        ((BottomNavigationView) activity.findViewById(com.zendelix.alpeadriatrail.R.id.bottom_navigation_view)).setSelectedItemId(com.zendelix.alpeadriatrail.R.id.nav_route_planner);
        ShadowLooper.idleMainLooper();
        MapModuleFragment map = (MapModuleFragment) module(activity);
        View banner = map.requireView().findViewById(com.zendelix.alpeadriatrail.R.id.feature_status_view);
        // The status banner appears asynchronously once the beacon state is known.
        ModuleHost.await(() -> banner.getVisibility() == View.VISIBLE);

        tapPlace(activity, 46.41, 13.69);
        // A tapped place's card takes the banner's place, so the banner is hidden while the card
        // shows.
        assertEquals(View.GONE, banner.getVisibility());
        ((ViewGroup) map.getMapSnippetContainer()).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner.getVisibility());

        tapPlace(activity, 46.42, 13.70);
        ArrayList<View> create = new ArrayList<>();
        // The Create POI control is found by its localized text, so the check does not depend on a
        // view id.
        map.getMapSnippetContainer().findViewsWithText(create, activity.getString(com.zendelix.navigation.R.string.poi_create), View.FIND_VIEWS_WITH_TEXT);
        create.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(module(activity)), module(activity) instanceof CreatePoiModuleFragment);
        beacon.setRecipients(List.of());
    }

    /** The renderer reports a tap at a place with the snippet of that place. */
    private static void tapPlace(MainActivity activity, double latitude, double longitude) {
        ApiLocation point = ApiLocation.builder().latitude(latitude).longitude(longitude).build();
        activity.mapFragment.onMapTapped(activity.mapFragment.mapBoxFragment, new LatLng(latitude, longitude), List.of(SnippetFactory.fromLocation(activity, point)));
        ShadowLooper.idleMainLooper();
    }

    /** Signed in, a place tapped on the route planner's map shows its snippet with Create POI; the POI saved there reaches the backend. */
    @Test
    public void aPlaceTappedOnTheMapBecomesANewPoi() {
        OAX oax = new OAX(RuntimeEnvironment.getApplication());
        // A signed-in user is needed for the Create POI action on the tapped place's snippet.
        oax.communityX().user().login("anna", "anna-pass").sync();
        MainActivity activity = ModuleHost.start();
        ((BottomNavigationView) activity.findViewById(com.zendelix.alpeadriatrail.R.id.bottom_navigation_view)).setSelectedItemId(com.zendelix.alpeadriatrail.R.id.nav_route_planner);
        ShadowLooper.idleMainLooper();
        MapModuleFragment map = (MapModuleFragment) module(activity);
        tapPlace(activity, 46.41, 13.69);
        ArrayList<View> create = new ArrayList<>();
        map.getMapSnippetContainer().findViewsWithText(create, activity.getString(com.zendelix.navigation.R.string.poi_create), View.FIND_VIEWS_WITH_TEXT);
        create.get(0).performClick();
        ShadowLooper.idleMainLooper();

        CreatePoiModuleFragment editor = (CreatePoiModuleFragment) module(activity);
        // The editor's data loads asynchronously, and its point comes from the tapped place, so
        // the test waits for both.
        ModuleHost.await(() -> editor.viewModel().data().getValue() != null && editor.viewModel().data().getValue().getPoint() != null);
        // The first child of the editor content is the title field.
        EditText title = (EditText) ((ViewGroup) editor.contentView()).getChildAt(0);
        // The field is focused before the text is set, as a user typing into it would do.
        title.requestFocus();
        title.setText("Fountain at the crossing");
        // Triggers the toolbar's save item directly, then polls until the edit state becomes
        // SAVED.
        editor.toolbar().getMenu().performIdentifierAction(BaseEditFragment.ITEM_SAVE, 0);
        ModuleHost.await(() -> editor.viewModel().editState().getValue() == EditViewModel.EditState.SAVED);

        RepositoryManager manager = RepositoryManager.instance(activity);
        // A null sync error means the local POI repository uploaded its changes to the backend.
        assertNull(manager.getSyncManager().sync(List.of(manager.getPois())).getSyncError());
        // The sync engine maps the editor's local id to the id the backend assigned, and that id
        // is then used to load the POI back.
        String id = manager.getPois().getSyncEngine().find(editor.viewModel().data().getValue().getLocalId()).getBackendId();
        OoiDetailed uploaded = oax.cms().communityAddon().loadContents(List.of(id)).sync().get(0);
        assertEquals("Fountain at the crossing", uploaded.getTitle());
        // The uploaded point keeps the tapped latitude 46.41.
        assertEquals(46.41, uploaded.getPoint().getLatitude(), 1e-9);
    }
}
