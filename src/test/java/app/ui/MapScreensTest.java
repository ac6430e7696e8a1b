package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileMapListener;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.framework.views.ExtendedSearchBar;
import com.zendelix.showcase.map.MapBoxFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The map search screen (first module) and the route planner map module with its elevation profile. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment module(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.zendelix.alpeadriatrail.R.id.main_fragment_container);
    }

    @Test
    public void firstModuleIsTheMapSearchWithItsSearchBar() {
        MainActivity activity = start();
        Fragment module = module(activity);
        assertTrue(String.valueOf(module), module instanceof MapSearchFragment);
        ExtendedSearchBar bar = module.getView().findViewById(com.zendelix.alpeadriatrail.R.id.search_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.getString(com.zendelix.navigation.R.string.search_placeholder), String.valueOf(bar.getHint()));
    }

    @Test
    public void onlySingleTypesShownOnTheMapSupportTheMapFilter() {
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
        assertEquals(MapModuleFragment.class, module.getClass());
        MapModuleFragment map = (MapModuleFragment) module;

        OoiElevationProfileMapListener listener = new OoiElevationProfileMapListener(map);
        MapBoxFragment.MapController[] controller = new MapBoxFragment.MapController[1];
        map.withMapController(c -> controller[0] = c);
        ShadowLooper.idleMainLooper();
        assertNotNull(controller[0]);

        listener.onLocationSelected(ApiLocation.builder().latitude(46.5).longitude(13.8).build(), "812 m");
        Marker marker = controller[0].findMarker("elevation_profile_marker");
        assertEquals("812 m", marker.getTitle());
        // Without a title the marker stays; a new title moves the same marker.
        listener.onLocationSelected(ApiLocation.builder().latitude(46.6).longitude(13.9).build(), null);
        assertEquals(46.5, controller[0].findMarker("elevation_profile_marker").getPosition().getLatitude(), 1e-9);
        listener.onLocationSelected(ApiLocation.builder().latitude(46.6).longitude(13.9).build(), "900 m");
        assertEquals(marker, controller[0].findMarker("elevation_profile_marker"));
        assertEquals("900 m", marker.getTitle());
        assertEquals(46.6, marker.getPosition().getLatitude(), 1e-9);
        listener.onInteractionEnd();
        assertNull(controller[0].findMarker("elevation_profile_marker"));

        // A long press expands the profile (map sync on), a second one collapses it again.
        OoiElevationProfileView profile = new OoiElevationProfileView(activity);
        profile.setListener(listener);
        assertTrue(profile.performLongClick());
        assertTrue(profile.isExpanded());
        listener.onLocationSelected(ApiLocation.builder().latitude(46.5).longitude(13.8).build(), "812 m");
        profile.performLongClick();
        assertFalse(profile.isExpanded());
        assertNull(controller[0].findMarker("elevation_profile_marker"));
    }
}
