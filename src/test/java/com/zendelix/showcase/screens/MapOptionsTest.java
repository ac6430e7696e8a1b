/*
 * Robolectric tests of the option controls under the map screens. Signed out, a tap on the
 * speed-dial button passes through the audio guide's onboarding dialog to the audio guide screen.
 * A pro member's 3D menu item opens a web view screen that leaves no observer on the map settings
 * once its activity is finished. Bottom buttons hidden before an activity recreation still have
 * zero alpha afterwards. Started activities and services are tracked in ModuleHost, so the @After
 * finish ends them and settles the SDK's work.
 */
package com.zendelix.showcase.screens;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.content.audioguide.player.AudioGuideService;
import com.zendelix.showcase.framework.views.SpeedDialFabButton;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.ui.AudioGuideFragment;
import app.ui.MapSearchFragment;
import app.ui.WebViewModuleFragment;
import se.MapSettingsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map's options button below the map screens. */
@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    @BeforeClass
    public static void backend() throws Exception {
        // Started once per class; every test here talks to this backend.
        TestBackend.start();
    }

    /** Signed out, the button is the audio guide's: a tap shows its onboarding, whose OK opens the audio guide. */
    @Test
    public void optionsButtonOpensAudioGuideAfterOnboarding() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The created service is tracked, so finish destroys it after the test.
        AudioGuideService service = ModuleHost.track(Robolectric.buildService(AudioGuideService.class).create()).get();
        // Registering the service's binder makes a bind to AudioGuideService in this application
        // receive this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioGuideService.class), service.onBind(null));
        MainActivity activity = ModuleHost.start();
        SpeedDialFabButton options = activity.mapFragment.additionalOptionsFab;
        assertEquals(View.VISIBLE, options.getVisibility());

        options.getChildAt(1).performClick(); // the button itself, below its mini buttons
        // Idling lets the click's dialog transaction commit before the tag lookup.
        ShadowLooper.idleMainLooper();
        // The onboarding dialog lives in the map fragment's child manager under this tag; the
        // lookup returns null when the tap did not show it.
        DialogFragment onboarding = (DialogFragment) activity.mapFragment.getChildFragmentManager().findFragmentByTag("dialog_audioguide_onboarding");
        ((AlertDialog) onboarding.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the navigation the positive button starts.
        ShadowLooper.idleMainLooper();
        // The current fragment's string is the failure message, so a failure names the screen that
        // was shown instead.
        assertTrue(String.valueOf(activity.getCurrentFragment()), activity.getCurrentFragment() instanceof AudioGuideFragment);
    }

    /** The 3D view opened from the map's menu by a pro member lets go of the map settings when its screen is gone. */
    @Test
    public void the3dViewLetsGoOfTheMapSettingsWithItsScreen() throws Exception {
        MainActivity activity = MapAreaDownloadTest.startPro("vera");
        // The active network is given internet capability, so code that reads the active network's
        // capabilities sees the device as online.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        ((MapSearchFragment) activity.getCurrentFragment()).withMapController(c -> c.moveCamera(new CameraPosition.Builder().target(new LatLng(46.39, 13.67)).zoom(12).build()));
        // The menu item is fired through the fragment's listener directly, without opening the
        // menu.
        activity.mapFragment.menuItemListener.onMenuItemClicked(com.zendelix.alpeadriatrail.R.id.map_3d_mode);
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(activity.getCurrentFragment()), activity.getCurrentFragment() instanceof WebViewModuleFragment);

        // Finishing here, before the assertion, ends the web view screen; the @After finish then
        // finds an empty list and only signs out and settles again.
        ModuleHost.finish();
        // The settings manager is an application-wide instance that outlives the activity, so any
        // observer still registered here would stay attached to it.
        assertFalse(MapSettingsManager.getInstance(activity.getApplication()).hasObservers());
    }

    /** Bottom buttons hidden before a rotation stay hidden in the new view. */
    @Test
    public void hiddenBottomButtonsStayHiddenAfterARotation() {
        // setup drives the activity through its start-up lifecycle; tracking it lets finish close
        // whichever instance the controller holds at the end.
        ActivityController<MainActivity> controller = ModuleHost.track(Robolectric.buildActivity(MainActivity.class).setup());
        controller.get().mapFragment.setBottomButtonsVisible(false, false);
        // recreate destroys the activity and builds a new one, so controller.get() below returns
        // the new instance with its new map fragment.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // A delta of 0 demands exactly zero alpha, fully hidden rather than fading.
        assertEquals(0f, controller.get().mapFragment.additionalOptionsFab.getAlpha(), 0f);
        assertEquals(0f, controller.get().mapFragment.locateMeButton.getAlpha(), 0f);
    }
}
