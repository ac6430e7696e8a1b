/*
 * Robolectric tests of the settings screens. Most tests open SettingsHostFragment through
 * openSettings and look up preferences by key resource with pref. Signed-in state comes either
 * from a real login against the test backend, or from passing a built User straight to
 * SettingsFragment.onChanged. tapRow clicks rendered rows the way a user would. Other tests
 * instead call click methods or change listeners on the Preference objects directly.
 * ModuleHost.finish runs after each test, and the backend starts once for the class.
 */
package com.zendelix.showcase.screens;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

import alert.AlertDialogFragment;
import app.settings.AppSettings;
import se.OfflineMapStore;
import app.ui.ConnectedAccountsModuleFragment;
import app.ui.UserPreferenceModuleFragment;
import settings.SettingsFragment;
import settings.SettingsHostFragment;
import settings.UserPreferencesListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Resolves the key's string resource through the fragment, then looks the preference up by
     * that key. The result is null if no preference has it.
     */
    private static Preference pref(SettingsFragment f, int keyRes) {
        return f.findPreference(f.getString(keyRes));
    }

    /**
     * The host fragment holds SettingsFragment as a child, so both steps are needed. The assertion
     * fails the test at once if the child is missing.
     */
    private static SettingsFragment openSettings(MainActivity activity) {
        SettingsHostFragment host = ModuleHost.open(activity, SettingsHostFragment.newInstance());
        SettingsFragment settings = ModuleHost.child(host, SettingsFragment.class);
        assertNotNull(settings);
        return settings;
    }

    /** Signed out, the settings screen lists its preferences and offers only sign-in in the account section. */
    @Test
    public void settingsShowSignInOnlyWhenSignedOut() {
        SettingsFragment settings = openSettings(ModuleHost.start());
        // Passing null to onChanged puts the screen into the signed-out state directly, without
        // going through the backend.
        settings.onChanged(null);

        PreferenceCategory account = (PreferenceCategory) pref(settings, R.string.preference_key_account_category);
        for (int i = 0; i < account.getPreferenceCount(); i++) {
            Preference p = account.getPreference(i);
            // The key is the assertion message. Every preference in the category must be visible
            // exactly when its key is the sign-in key, so a visible sign-out or a hidden sign-in
            // both fail.
            assertEquals(p.getKey(), p.getKey().equals(settings.getString(R.string.preference_key_account_sign_in)), p.isVisible());
        }
        assertNotNull(pref(settings, R.string.preference_key_app_general_reset_dialogs));
        // Debug switches that are off stay out of sight, with their share entries.
        assertFalse(pref(settings, R.string.preference_key_app_general_activate_sync_debug).isVisible());
        assertFalse(pref(settings, R.string.preference_key_app_general_show_sync_debug).isVisible());
    }

    /** Taps the row showing title in the settings' list, as a user does. */
    private static void tapRow(SettingsFragment f, String title) {
        // The list is measured and laid out at 1080×1920 so its rows exist as child views that
        // findViewsWithText can search. If no row shows the title, found.get(0) throws
        // IndexOutOfBoundsException.
        View list = f.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        // The match is usually a TextView inside a row. The loop climbs to the list's direct
        // child, so the click goes to the row itself, which holds the click handling.
        View row = found.get(0);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Signed in, My page's settings greet the user with the e-mail on the account screen; Sign out asks, ends the session and offers sign-in. */
    @Test
    public void signOutFromTheSettings() {
        MainActivity activity = ModuleHost.start();
        // A real login against the test backend, followed by refreshUser, so AppSettings picks up
        // the new user. The await waits until it has.
        new OAX(activity).communityX().user().login("anna", "anna-pass").sync();
        OAApplication.refreshUser(activity);
        AppSettings user = AppSettings.getInstance(activity.getApplication());
        ModuleHost.await(() -> user.getValue() != null);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.nav_community);
        ShadowLooper.idleMainLooper();
        ((Toolbar) activity.getCurrentFragment().requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_settings, 0);
        ShadowLooper.idleMainLooper();
        SettingsFragment settings = ModuleHost.child(activity.getCurrentFragment(), SettingsFragment.class);
        // Change password only becomes visible once the settings have seen the signed-in user, so
        // the wait also orders the tap after that.
        ModuleHost.await(() -> pref(settings, R.string.preference_key_account_change_password).isVisible());
        // Tapping this row replaces the current fragment with a new SettingsHostFragment for the
        // account screen, which the next lines read.
        tapRow(settings, "Account change password");

        SettingsHostFragment host = (SettingsHostFragment) activity.getCurrentFragment();
        SettingsFragment account = ModuleHost.child(host, SettingsFragment.class);
        // String.valueOf turns a null summary into "null", so the wait keeps failing instead of
        // throwing until the e-mail appears.
        ModuleHost.await(() -> String.valueOf(pref(account, R.string.preference_key_account_sign_in_category).getSummary()).contains("anna@anna.example"));
        tapRow(account, "Account sign out");
        AlertDialogFragment confirm = (AlertDialogFragment) host.getChildFragmentManager().findFragmentByTag("logout_dialog");
        ((AlertDialog) confirm.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both waits are needed: first the stored user clears, then the account screen is left.
        // Only after that is the session checked and the new screen read.
        ModuleHost.await(() -> user.getValue() == null);
        ModuleHost.await(() -> activity.getCurrentFragment() != host);
        assertNull(new OAX(activity).communityX().user().getActiveSession());
        SettingsFragment after = ModuleHost.child(activity.getCurrentFragment(), SettingsFragment.class);
        assertTrue(pref(after, R.string.preference_key_account_sign_in).isVisible());
        tapRow(after, "Account sign in");
        // Tapping sign in opens the login dialog as a child of the current fragment, under the tag
        // "login_dialog".
        assertNotNull(activity.getCurrentFragment().getChildFragmentManager().findFragmentByTag("login_dialog"));
    }

    /** A signed-in user sees the account entries; connected accounts only when there are some, and they open their module. */
    @Test
    public void signedInAccountEntriesAndConnectedAccounts() {
        MainActivity activity = ModuleHost.start();
        SettingsFragment settings = openSettings(activity);

        // A user with an empty connected-accounts list hides sign-in and language/region and shows
        // notifications. It also keeps connected accounts hidden.
        settings.onChanged(new User.Builder().id("u1").connectedAccounts(Collections.emptyList()).build());
        assertFalse(pref(settings, R.string.preference_key_account_sign_in).isVisible());
        assertTrue(pref(settings, R.string.preference_key_account_notifications).isVisible());
        assertFalse(pref(settings, R.string.preference_key_app_language_region).isVisible());
        assertFalse(pref(settings, R.string.preference_key_account_connected_accounts).isVisible());

        // One connected account is enough to make the entry visible.
        settings.onChanged(new User.Builder().id("u1").connectedAccounts(Collections.singletonList("apple")).build());
        Preference connected = pref(settings, R.string.preference_key_account_connected_accounts);
        assertTrue(connected.isVisible());
        // Calls the click listener directly. A true return means the listener handled the click,
        // and the idle afterwards runs the fragment change it queued.
        assertTrue(connected.getOnPreferenceClickListener().onPreferenceClick(connected));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof ConnectedAccountsModuleFragment);
    }

    /**
     * Collects the text of every TextView in the tree, depth first, into out and returns the same
     * list, so a call can start from a new empty list.
     */
    private static ArrayList<String> texts(View view, ArrayList<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts(((android.view.ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Storage: Offline content lists the saved contents, Offline maps the saved map regions. */
    @Test
    public void storageEntriesListTheirOwnItems() {
        MainActivity activity = ModuleHost.start();
        RepositoryManager manager = RepositoryManager.instance(activity);
        // Stores one offline content, the tour "t1" loaded from the backend, and one offline map
        // titled "Lake region". Each storage screen must show only its own item.
        manager.getOfflineContents().createBlocking(new OAX(activity).contents().loadOois(Collections.singletonList("t1")).sync().get(0));
        OfflineMapStore.save(activity, manager.getOfflineMaps().createBlocking(OfflineMap.builder().title("Lake region").build()).getId(), true);
        pref(openSettings(activity), R.string.preference_key_app_storage_screen).performClick();
        ShadowLooper.idleMainLooper();
        SettingsFragment storage = ModuleHost.child(activity.getCurrentFragment(), SettingsFragment.class);
        // Row i pairs with keys[i]: entry[0] must appear on that screen and entry[1] must not. So
        // the content screen shows the tour and not the map, and the maps screen the reverse.
        String[][] entries = {{"Stage 1: Valley to pass", "Lake region"}, {"Lake region", "Stage 1: Valley to pass"}};
        int[] keys = {R.string.preference_key_app_storage_offline_content, R.string.preference_key_app_storage_offline_maps};
        for (int i = 0; i < 2; i++) {
            pref(storage, keys[i]).performClick();
            ShadowLooper.idleMainLooper();
            View list = activity.getCurrentFragment().requireView();
            String[] entry = entries[i];
            // The wait lets the list fill before the negative check, which would otherwise pass on
            // an empty screen.
            ModuleHost.await(() -> texts(list, new ArrayList<>()).contains(entry[0]));
            assertFalse(texts(list, new ArrayList<>()).contains(entry[1]));
            // Going back returns to the storage screen, so the next loop pass can click the other
            // entry.
            activity.getOnBackPressedDispatcher().onBackPressed();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Switching image sync over mobile data is stored in the sync settings, both ways. */
    @Test
    public void mobileDataSyncSwitchIsStored() {
        MainActivity activity = ModuleHost.start();
        SettingsFragment settings = openSettings(activity);
        SwitchPreferenceCompat mobileData = (SwitchPreferenceCompat) pref(settings, R.string.preference_key_app_general_mobile_data_sync_images);
        RepositoryManager manager = RepositoryManager.instance(activity);

        // callChangeListener only runs the listener and returns whether it accepted the value; it
        // does not toggle the switch. The test checks the stored sync setting after each call.
        assertTrue(mobileData.callChangeListener(true));
        assertTrue(manager.get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA));
        assertTrue(mobileData.callChangeListener(false));
        assertFalse(manager.get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA));
    }

    /** Signed in, with the beacon sent to two users: Settings → buddy beacon shows its switch on, and switching it off stops the beacon. */
    @Test
    public void buddyBeaconSwitchStopsTheBeacon() {
        MainActivity activity = ModuleHost.start();
        new OAX(activity).communityX().user().login("anna", "anna-pass").sync();
        OAApplication.refreshUser(activity);
        BuddyBeaconSettings beacon = BuddyBeaconSettings.Holder.getInstance(activity);
        // Two recipients make the beacon count as running, so its switch should open checked.
        beacon.setRecipients(java.util.List.of("u1", "u2"));
        SettingsFragment settings = openSettings(activity);
        ModuleHost.await(() -> pref(settings, R.string.preference_key_app_buddybeacon_screen).isVisible());
        tapRow(settings, "App buddybeacon screen");

        UserPreferencesListFragment list = ModuleHost.child(activity.getCurrentFragment(), UserPreferencesListFragment.class);
        // Index 0 is taken to be the beacon's running switch; the cast fails if the list's first
        // preference is not a SwitchPreferenceCompat.
        SwitchPreferenceCompat running = (SwitchPreferenceCompat) list.getPreferenceScreen().getPreference(0);
        assertTrue(running.isChecked());
        // performClick toggles a switch preference, which goes through its change listener, unlike
        // the direct listener calls above.
        running.performClick();
        assertFalse(running.isChecked());
        assertFalse(beacon.isActive());
        assertTrue(beacon.recipients().isEmpty());
    }

    /** The user preference module hosts the user preference list in its container. */
    @Test
    public void userPreferenceModuleHostsPreferenceList() {
        UserPreferenceModuleFragment module = ModuleHost.open(ModuleHost.start(), UserPreferenceModuleFragment.create());
        assertTrue(module.getChildFragmentManager().findFragmentById(R.id.fragment_container) instanceof UserPreferencesListFragment);
        // The module reads its title from the "module_title_id" argument, which must be the buddy
        // beacon heading.
        assertEquals(com.zendelix.navigation.R.string.buddybeacon_heading, module.requireArguments().getInt("module_title_id"));
    }
}
