/*
 * One Robolectric test of signing in and out. It clears any session, starts the main activity, and
 * signs in through the login form opened by the drawer's login button, first with a wrong
 * password, then with the right one. It then signs out from My page's confirmation dialog.
 * AppSettings' user value and the login button's visibility show the result at each step.
 */
package com.zendelix.showcase.screens;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import alert.AlertDialogFragment;
import app.settings.AppSettings;
import app.ui.MyPageFragment;
import login.LoginFragment;
import mypage.MyPageAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** Drawer login: a wrong password shows the error, the right one signs in; My page's sign-out ends the session. */
    @Test
    public void logsInFromTheDrawerAndOutFromMyPage() {
        // Ending any session before the activity starts makes it start signed out, so the login
        // button becomes visible.
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().logout().sync();
        MainActivity activity = ModuleHost.start();
        AppSettings user = AppSettings.getInstance(activity.getApplication());
        ModuleHost.await(() -> activity.loginButton.getVisibility() == View.VISIBLE);

        activity.loginButton.performClick();
        ShadowLooper.idleMainLooper();
        // LoginFragment is added as a child of the current fragment under LoginFragment.TAG.
        LoginFragment login = (LoginFragment) activity.getCurrentFragment().getChildFragmentManager().findFragmentByTag(LoginFragment.TAG);
        View form = login.requireView();
        ((EditText) form.findViewById(R.id.login_username)).setText("anna");
        ((EditText) form.findViewById(R.id.login_password)).setText("wrong");
        form.findViewById(R.id.login_button).performClick();
        ModuleHost.await(() -> form.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        // A failed login shows the error and leaves no user stored.
        assertNull(user.getValue());

        ((EditText) form.findViewById(R.id.login_password)).setText("anna-pass");
        form.findViewById(R.id.login_button).performClick();
        // Waits for both the stored user and the login form being removed, so the title and button
        // checks see the finished sign-in.
        ModuleHost.await(() -> user.getValue() != null && !login.isAdded());
        assertEquals("Anna Berger", user.getValue().getTitle());
        assertEquals(View.GONE, activity.loginButton.getVisibility());

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.nav_community);
        ShadowLooper.idleMainLooper();
        MyPageFragment myPage = (MyPageFragment) activity.getCurrentFragment();
        // Starts sign-out through My page's action, which opens the confirmation under the tag
        // "logout_dialog".
        myPage.performAction(MyPageAction.SIGN_OUT);
        ShadowLooper.idleMainLooper();
        AlertDialogFragment confirm = (AlertDialogFragment) myPage.getChildFragmentManager().findFragmentByTag("logout_dialog");
        ((AlertDialog) confirm.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming clears the stored user. The wait also covers the child fragment tagged
        // "logout_fragment" going away, before the session and the login button are checked.
        ModuleHost.await(() -> user.getValue() == null && myPage.getChildFragmentManager().findFragmentByTag("logout_fragment") == null);
        assertNull(new OAX(activity).communityX().user().getActiveSession());
        assertEquals(View.VISIBLE, activity.loginButton.getVisibility());
    }
}
