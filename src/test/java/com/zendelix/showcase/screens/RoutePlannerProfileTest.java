/*
 * A single Robolectric test of the route planner. It selects the planner's bottom-navigation tab
 * and passes a parsed route Segment to the main map fragment's segment-click handler. It then
 * picks a mode from the profile chip's popup list and drags across the elevation profile, checking
 * the marker that appears on the map. drag sends synthetic touch events, and find looks up the
 * first view of a type in a view tree, depth first.
 */
package com.zendelix.showcase.screens;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.ElevationProfileMode;
import com.zendelix.sdk.objects.ooi.WaytypeLegendEntry;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.content.verbose.views.elevationprofile.ModeChipView;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.map.MapBoxFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.ui.MapModuleFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Route planner: a route picked on the map shows its elevation profile with the project's modes. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerProfileTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void routeProfileSwitchesModesColoursItsGradientAndMovesTheMapMarker() throws Exception {
        MainActivity activity = ModuleHost.start();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.nav_route_planner);
        // Idling the main looper runs the pending navigation, so getCurrentFragment returns the
        // planner and not the previous screen.
        ShadowLooper.idleMainLooper();
        MapModuleFragment planner = (MapModuleFragment) activity.getCurrentFragment();
        OoiElevationProfileView profile = planner.getElevationProfileView();
        ModeChipView chips = find(planner.requireView(), ModeChipView.class);

        // The renderer reports a tap on a route segment: 1 km rising 50 m, a steady 5 %.
        Segment route = ObjectMappers.getSharedMapper().readValue(("{'id':'s1','routes':[{'type':'FeatureCollection','features':[{'type':'Feature',"
                + "'geometry':{'type':'LineString','coordinates':[[13.65,46.38,600],[13.6565,46.38,625],[13.663,46.38,650]]}}]}]}").replace('\'', '"'), Segment.class);
        // The route's three points sit at 600, 625 and 650 m, with longitude going from 13.65 to
        // 13.663. The tap position is the first point.
        activity.mapFragment.onSegmentClick(activity.mapFragment.mapBoxFragment, route, new LatLng(46.38, 13.65));
        // Waits until the chip shows the default "Altitude" mode, which shows the profile has
        // loaded the route before any mode change.
        ModuleHost.await(() -> "Altitude".contentEquals(chips.getDropDownChip().getText()));
        assertEquals(View.VISIBLE, profile.getVisibility());

        chips.getDropDownChip().performClick();
        ShadowLooper.idleMainLooper();
        // The mode list lives in a popup window and not in the activity's view tree, so it is
        // found through Robolectric's latest popup.
        ListView modes = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // Position 1 is the second entry in the list; the next assertion expects it to be
        // "Gradient".
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Gradient", chips.getDropDownChip().getText().toString());
        assertEquals(ElevationProfileMode.Name.GRADIENT, profile.getMode().getName());
        // The steady 5 % route yields one legend stretch, so index 0 is its only entry. The colour
        // is then checked as a full ARGB value.
        WaytypeLegendEntry stretch = profile.getTrackWayInfo().getLegend().get(0);
        assertEquals("5 %", stretch.getTitle());
        assertEquals(0xFFFFCC00, stretch.getColor());

        // Dragging along the profile moves the marker on the map.
        MapBoxFragment.MapController[] map = new MapBoxFragment.MapController[1];
        // A one-element array holds the controller because the lambda can only capture effectively
        // final locals; the controller is handed over through the callback.
        planner.withMapController(c -> map[0] = c);
        drag(profile, MotionEvent.ACTION_DOWN, 0.1f);
        // The assertions after this drag expect the marker at the route's last point: longitude
        // 13.663, titled "650 m".
        drag(profile, MotionEvent.ACTION_MOVE, 0.9f);
        Marker marker = map[0].findMarker("elevation_profile_marker");
        assertNotNull(marker);
        assertEquals(13.663, marker.getPosition().getLongitude(), 1e-6);
        assertEquals("650 m", marker.getTitle());
    }

    private static void drag(View view, int action, float fraction) {
        long now = SystemClock.uptimeMillis();
        // x is the given fraction of the view's width, so 0.9 on a 1000 px view gives 900 px. y is
        // fixed at 10 px and the meta state is 0. Down and move share the same timestamp pair.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() * fraction, 10, 0));
    }

    /**
     * Checks the view itself first, then its children in index order, recursing into nested
     * groups. It returns the first match found, or null if the tree has none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
