/*
 * Robolectric tests of saving a map area from the start map and of the drawer's emergency call
 * entry. tapDownload marks the network as online, waits for the map controller, moves the camera
 * and taps the toolbar's download item. startPro registers and signs in a pro user, then waits for
 * the membership to load. The save service is taken from Robolectric's record of started services
 * and run by hand, and findText locates rows by the start of their text for long clicks and for
 * checking that they are gone.
 */
package com.zendelix.showcase.screens;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.offline.OfflineDownloadFragment;
import com.zendelix.showcase.offline.SaveOfflineService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.settings.AppSettings;
import app.ui.MapSearchFragment;
import app.ui.OfflineModeFragment;
import app.ui.WebPageFragment;
import se.OfflineMapStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving a map area from the start map: the region is listed in the offline screen and deleted there; the drawer's emergency call. */
@RunWith(RobolectricTestRunner.class)
public class MapAreaDownloadTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Starts the app online, moves the start map close enough to offer Download and taps it. */
    private static MapSearchFragment tapDownload(MainActivity activity) {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A fresh NetworkCapabilities with INTERNET added is set for the active network, so the
        // app sees a connection; a later test sets capabilities without INTERNET to appear
        // offline.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        MapSearchFragment search = (MapSearchFragment) activity.getCurrentFragment();
        // A one-element array lets the callback lambda store the controller, which the await below
        // polls.
        MapBoxFragment.MapController[] controller = new MapBoxFragment.MapController[1];
        search.withMapController(c -> controller[0] = c);
        ModuleHost.await(() -> controller[0] != null && controller[0].getMapSettings() != null);

        // Moving the map close enough offers the Download item.
        controller[0].moveCamera(new CameraPosition.Builder().target(new LatLng(46.39, 13.67)).zoom(12).build());
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = search.requireView().findViewById(R.id.toolbar);
        MenuItem download = toolbar.getMenu().findItem(R.id.item_download);
        // assertNotNull checks that the item is present; performIdentifierAction then returns true
        // only if the item was found and its action ran.
        assertNotNull(download);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.item_download, 0));
        ShadowLooper.idleMainLooper();
        return search;
    }

    /** Signed in without pro (the stand-in's maps carry no offline licence), Download leads to the paywall. */
    @Test
    public void downloadWithoutProShowsThePaywall() {
        // The user signs in without pro membership.
        new OAX(RuntimeEnvironment.getApplication()).community().user().login("anna", "anna-pass").sync();
        MainActivity activity = ModuleHost.start();
        MapSearchFragment search = tapDownload(activity);
        assertNull(search.getChildFragmentManager().findFragmentByTag("map_saving_dialog_fragment"));
        // Instead of the save dialog, a web page is opened.
        assertTrue(activity.getCurrentFragment() instanceof WebPageFragment);
        new OAX(activity).community().user().logout().sync();
    }

    /** Starts the app signed in as a pro member of the test's own, [name]. */
    static MainActivity startPro(String name) throws Exception {
        TestBackend.addProUser(name);
        new OAX(RuntimeEnvironment.getApplication()).community().user().login(name, name + "-pass").sync();
        MainActivity activity = ModuleHost.start();
        AppSettings settings = AppSettings.getInstance(activity.getApplication());
        settings.observe(activity, user -> { });
        // Each link of the chain is null-checked, because the settings and their membership arrive
        // only after loading.
        ModuleHost.await(() -> settings.getValue() != null && settings.getValue().getMembership() != null && settings.getValue().getMembership().isProUser());
        return activity;
    }

    @Test
    public void downloadedAreaIsListedInTheOfflineScreenAndDeletedThere() throws Exception {
        MainActivity activity = startPro("pia");
        MapSearchFragment search = tapDownload(activity);

        OfflineDownloadFragment dialog = (OfflineDownloadFragment) search.getChildFragmentManager().findFragmentByTag("map_saving_dialog_fragment");
        View view = dialog.requireView();
        assertTrue(((TextView) view.findViewById(R.id.map_area)).getText().length() > 0);
        // Non-empty area and size texts show that the dialog filled in the selected region.
        assertTrue(((TextView) view.findViewById(R.id.map_size)).getText().length() > 0);
        view.findViewById(R.id.btn_download).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The system runs the started save service.
        Intent save = shadowOf(activity.getApplication()).getNextStartedService();
        ModuleHost.track(Robolectric.buildService(SaveOfflineService.class, save).create()).startCommand(0, 1);
        ModuleHost.await(() -> !SaveOfflineService.isRunning());
        ShadowLooper.idleMainLooper();
        // Exactly one map is stored after the service finished.
        assertEquals(1, OfflineMapStore.countMaps(activity, false));

        // The map's menu listener is called directly with the offline mode item, which opens the
        // offline mode screen.
        activity.mapFragment.menuItemListener.onMenuItemClicked(R.id.map_offline_mode);
        // The region's row is matched by text beginning "Offline maps "; the trailing space keeps
        // a text of exactly "Offline maps" from matching.
        ModuleHost.await(() -> activity.getCurrentFragment() instanceof OfflineModeFragment && findText(activity.getCurrentFragment().requireView(), "Offline maps ") != null);
        // Here a long click asks for confirmation before deleting.
        findText(activity.getCurrentFragment().requireView(), "Offline maps ").performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ModuleHost.await(() -> findText(activity.getCurrentFragment().requireView(), "Offline maps ") == null);
        assertEquals(0, OfflineMapStore.countMaps(activity, true));
        assertFalse(confirm.isShowing());
        assertNull(findText(activity.getCurrentFragment().requireView(), "Offline maps "));
        new OAX(activity).community().user().logout().sync();
    }

    /** With the saving rectangle moved off the region nothing is saved; offline, Download only closes the dialog. */
    @Test
    public void downloadOutsideTheRegionOrOfflineSavesNothing() throws Exception {
        MainActivity activity = startPro("olga");
        MapSearchFragment search = tapDownload(activity);
        // The same button reference is used for both clicks below, since the dialog stays open
        // after the first one.
        View download = search.getChildFragmentManager().findFragmentByTag("map_saving_dialog_fragment").requireView().findViewById(R.id.btn_download);

        // East of the region, which ends at 14.7°.
        search.withMapController(c -> c.moveCamera(new CameraPosition.Builder().target(new LatLng(46.39, 16.5)).zoom(12).build()));
        download.performClick();
        ShadowLooper.idleMainLooper();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Even with the prompt confirmed, no service start is recorded for an area outside the
        // region.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        search.withMapController(c -> c.moveCamera(new CameraPosition.Builder().target(new LatLng(46.39, 13.67)).zoom(12).build()));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Capabilities without INTERNET make the app see no connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        download.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(search.getChildFragmentManager().findFragmentByTag("map_saving_dialog_fragment"));
        // The latest dialog is still the earlier prompt, so the offline click showed no new
        // confirmation.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        new OAX(activity).community().user().logout().sync();
    }

    @Test
    public void drawerEmergencyCallOpensTheDialer() {
        MainActivity activity = ModuleHost.start();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.menu_main_static_footer_emergency_call, 0));
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call
        // itself.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", String.valueOf(dial.getData()));
    }

    /**
     * Searches depth-first, each view before its children, and returns the first TextView whose
     * text starts with prefix, or null if none does.
     */
    private static TextView findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
