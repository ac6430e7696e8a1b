package com.zendelix.showcase.screens;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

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

import app.ui.AudioGuideFragment;

import static org.junit.Assert.assertEquals;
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
        TestBackend.start();
    }

    /** Signed out, the button is the audio guide's: a tap shows its onboarding, whose OK opens the audio guide. */
    @Test
    public void optionsButtonOpensAudioGuideAfterOnboarding() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AudioGuideService service = ModuleHost.track(Robolectric.buildService(AudioGuideService.class).create()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioGuideService.class), service.onBind(null));
        MainActivity activity = ModuleHost.start();
        SpeedDialFabButton options = activity.mapFragment.additionalOptionsFab;
        assertEquals(View.VISIBLE, options.getVisibility());

        options.getChildAt(1).performClick(); // the button itself, below its mini buttons
        ShadowLooper.idleMainLooper();
        DialogFragment onboarding = (DialogFragment) activity.mapFragment.getChildFragmentManager().findFragmentByTag("dialog_audioguide_onboarding");
        ((AlertDialog) onboarding.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(activity.getCurrentFragment()), activity.getCurrentFragment() instanceof AudioGuideFragment);
    }

    /** Bottom buttons hidden before a rotation stay hidden in the new view. */
    @Test
    public void hiddenBottomButtonsStayHiddenAfterARotation() {
        ActivityController<MainActivity> controller = ModuleHost.track(Robolectric.buildActivity(MainActivity.class).setup());
        controller.get().mapFragment.setBottomButtonsVisible(false, false);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(0f, controller.get().mapFragment.additionalOptionsFab.getAlpha(), 0f);
        assertEquals(0f, controller.get().mapFragment.locateMeButton.getAlpha(), 0f);
    }
}
