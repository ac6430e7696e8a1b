/*
 * Robolectric tests of the community section's my page and the screens reached from it. Helpers
 * open the page through NavSection.COMMUNITY, push SyncStatus values into the sync manager's live
 * data, read the newest snackbar text from the view tree, and drive back navigation and view
 * lookup. Most tests set the user by calling the page's onChanged with a fixed user or null.
 * openersReachTheirScreens instead signs in against the test backend and loads the profile. After
 * each test, signOut runs ModuleHost.finish, then also deletes the stored default profile and sets
 * the app settings value to null, so the next test starts signed out with no profile.
 */
package com.zendelix.showcase.screens;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.api.sync.UserProfileRepository;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.TestBackend;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.mypage.MyPageActionHelper;
import app.settings.AppSettings;
import banner.ProfileBannerView;
import app.ui.ConnectedAccountsModuleFragment;
import app.ui.DiscoverTabsFragment;
import app.ui.EditConditionFragment;
import app.ui.MapSearchFragment;
import app.ui.MyListsModuleFragment;
import app.ui.MyPageFragment;
import app.ui.PasswordResetFragment;
import app.ui.PeopleSearchFragment;
import app.ui.TeamActivitiesFragment;
import app.ui.UrlModuleFragment;
import app.ui.UserPreferenceModuleFragment;
import app.ui.UserProfileFragment;
import appnavigation.NavSection;
import mypage.MyPageAction;
import mypage.MyPageActionsView;
import settings.SettingsFragment;
import settings.SettingsHostFragment;
import settings.UserPreferencesListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPageScreenTest {

    /**
     * Only an id is set; passing this user to onChanged is enough for the page to show its
     * signed-in state.
     */
    private static final User USER = new User.Builder().id("u7").build();

    /**
     * The local id under which the user profile repository keeps the signed-in profile; used both
     * to load it and to delete it after a test.
     */
    private static final String ME = UserProfileRepository.userProfileDefaultLocalId();

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @After
    public void signOut() {
        ModuleHost.finish();
        Application app = RuntimeEnvironment.getApplication();
        new OAX(app).communityX().user().logout().sync();
        // Removes the locally stored profile, so a profile saved during one test, such as the
        // changed connected accounts, does not reach the next.
        RepositoryManager.instance(app).getUserProfile().getSyncEngine().delete(ME);
        AppSettings.getInstance(app).setValue(null);
    }

    private static MyPageFragment openMyPage(MainActivity activity) {
        // navigateToSection returns whether the section was handled; asserting it makes a refused
        // navigation fail here rather than at the cast.
        assertTrue(activity.navigateToSection(NavSection.COMMUNITY));
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof MyPageFragment);
        return (MyPageFragment) shown;
    }

    /**
     * The live data is exposed as read-only, and the cast to MutableLiveData with a type argument
     * is an unchecked generic cast.
     */
    @SuppressWarnings("unchecked")
    private static void publish(Activity activity, SyncStatus status) {
        ((MutableLiveData<SyncStatus>) RepositoryManager.instance(activity).getSyncManager().getSyncStatusLiveData()).setValue(status);
        // Idling delivers the new value to the page's observers before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The text of the snackbar on screen (the last one with text), or null. */
    private static String snackbarText(Activity activity) {
        // The tree is walked depth first, and the last non-empty snackbar text found is returned.
        // The result is null when none is found, which the last sync test uses to check that the
        // snackbar is gone.
        List<TextView> found = new ArrayList<>();
        collectSnackbarTexts(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private static void collectSnackbarTexts(View view, List<TextView> out) {
        // Only views carrying the snackbar text id with non-empty text count, so an emptied
        // snackbar view is ignored.
        if (view.getId() == com.google.android.material.R.id.snackbar_text && ((TextView) view).length() > 0) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSnackbarTexts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The community tab shows my page: signed out without sync and menu, signed in with both. */
    @Test
    public void communityTabShowsMyPageForSignedOutAndSignedIn() {
        MainActivity activity = ModuleHost.start();
        MyPageFragment page = openMyPage(activity);
        View root = page.requireView();
        Toolbar toolbar = root.findViewById(R.id.toolbar);

        // An empty status is published first, so the page has a sync state before its user
        // changes.
        publish(activity, SyncStatus.builder().build());
        // A null user is the signed-out state: the content shows, but the sync button is not
        // visible, pull to refresh is disabled and the toolbar has no menu items.
        page.onChanged(null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_container).getVisibility());
        assertFalse(root.findViewById(R.id.button_synchronize).getVisibility() == View.VISIBLE);
        assertFalse(root.findViewById(R.id.swipe_refresh_layout).isEnabled());
        assertEquals(0, toolbar.getMenu().size());

        // The same user is delivered twice; exactly one menu item afterwards shows the repeat adds
        // nothing.
        page.onChanged(USER);
        page.onChanged(USER);
        assertEquals(View.VISIBLE, root.findViewById(R.id.button_synchronize).getVisibility());
        assertTrue(root.findViewById(R.id.swipe_refresh_layout).isEnabled());
        assertEquals(1, toolbar.getMenu().size());
    }

    /** A running sync locks the page and names the one repository it works on; a beacon-only sync does not lock. */
    @Test
    public void runningSyncLocksPageAndNamesRepository() {
        MainActivity activity = ModuleHost.start();
        MyPageFragment page = openMyPage(activity);
        page.onChanged(USER);
        View sync = page.requireView().findViewById(R.id.button_synchronize);

        // The profile repository is both queried and currently worked on, so the snackbar text
        // below is the syncing string formatted with the profile's name.
        publish(activity, SyncStatus.builder().running(true).queriedRepositories(Collections.singletonList(Repository.Type.USER_PROFILE))
                .currentRepositories(Collections.singletonList(Repository.Type.USER_PROFILE)).build());
        assertFalse(sync.isEnabled());
        assertEquals(activity.getString(com.zendelix.navigation.R.string.syncing, activity.getString(com.zendelix.navigation.R.string.profile)),
                snackbarText(activity));

        // A sync whose only queried repository is the beacon leaves the button enabled.
        publish(activity, SyncStatus.builder().running(true).queriedRepositories(Collections.singletonList(Repository.Type.BUDDY_BEACON)).build());
        assertTrue(sync.isEnabled());
        // Idle with content waiting for upload: the count is offered.
        publish(activity, SyncStatus.builder().unsyncedObjectIds(Arrays.asList("baskets:1", "routes:2", "routes:3")).build());
        // Three unsynced ids give the plural string for quantity 3, formatted with 3.
        assertEquals(activity.getResources().getQuantityString(com.zendelix.navigation.R.plurals.sync_pending_element_quantity, 3, 3), snackbarText(activity));
        publish(activity, SyncStatus.builder().build());
        // Advances the looper clock by 5 seconds, so a timed snackbar dismissal can run before the
        // null check.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(snackbarText(activity));
    }

    /** A pull to refresh on low storage asks first; closing the question unconfirmed stops the spinner. */
    @Test
    public void pullToRefreshOnLowStorageStopsSpinningWhenTheQuestionIsCancelled() {
        MainActivity activity = ModuleHost.start();
        // 100 blocks in all with 10 free and 10 available, so the files directory reads as low on
        // storage.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100, 10, 10);
        MyPageFragment page = openMyPage(activity);
        page.onChanged(USER);
        SwipeRefreshLayout swipe = page.requireView().findViewById(R.id.swipe_refresh_layout);

        // pullToRefresh sets the spinner and calls the layout's listener through reflection,
        // because setRefreshing alone does not call it.
        ModuleHost.pullToRefresh(swipe);
        ((DialogFragment) page.getChildFragmentManager().findFragmentByTag("memory_sync_dialog")).requireDialog().cancel();
        ShadowLooper.idleMainLooper();
        // The cancelled dialog's fragment is removed, and the spinner below must have stopped with
        // it.
        assertNull(page.getChildFragmentManager().findFragmentByTag("memory_sync_dialog"));
        assertFalse(swipe.isRefreshing());
    }

    /** Own-content actions open their list for a signed-in user; tabs and menu item follow the action. */
    @Test
    public void actionsOpenListsWithTheirTabs() {
        MainActivity activity = ModuleHost.start();
        MyPageFragment page = openMyPage(activity);
        page.onChanged(USER);
        // The comments action opens the map search screen in the main container.
        page.performAction(MyPageAction.OPEN_COMMENTS);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MapSearchFragment);

        // The helper is queried directly for each action's tabs, menu item and configs, without
        // opening any screen.
        MyPageActionHelper helper = new MyPageActionHelper(activity);
        assertEquals(Arrays.asList(activity.getString(com.zendelix.navigation.R.string.all), activity.getString(com.zendelix.navigation.R.string.my_downloads)),
                helper.getTabTitles(MyPageAction.OPEN_PLANS));
        assertEquals(Arrays.asList(activity.getString(com.zendelix.navigation.R.string.maps), activity.getString(com.zendelix.navigation.R.string.contents)),
                helper.getTabTitles(MyPageAction.OPEN_DOWNLOADS));
        assertEquals(Arrays.asList(activity.getString(com.zendelix.navigation.R.string.maps), activity.getString(com.zendelix.navigation.R.string.list)),
                helper.getTabTitles(MyPageAction.OPEN_IMAGES));
        assertEquals(Integer.valueOf(R.id.item_download), helper.getMenuItemId(MyPageAction.OPEN_DOWNLOADS));
        assertNull(helper.getMenuItemId(MyPageAction.OPEN_TRACKS));
        assertNull(helper.createListConfig(MyPageAction.SIGN_OUT));
        assertNull(helper.createDownloadsListConfig(MyPageAction.OPEN_COMMENTS));
        // With the downloads action, no offline hint is shown, so the result is 0.
        assertEquals(0, helper.shouldShowOfflineHint(activity, MyPageAction.OPEN_DOWNLOADS));
    }

    private static Fragment top(MainActivity activity) {
        // Idling first commits pending fragment transactions, so the container lookup sees the
        // screen a click or back press just opened.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static Fragment back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        return top(activity);
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first search that also tests the root itself and returns the first match, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static View entry(Fragment page, int title) {
        ArrayList<View> found = new ArrayList<>();
        page.requireView().findViewsWithText(found, page.getString(title), View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches the string resource; get(0) throws if the page shows
        // no such text.
        return found.get(0);
    }

    /** Signed in, my page, its settings, the drawer, links and the banner reach each screen the app offers. */
    @Test
    public void openersReachTheirScreens() {
        MainActivity activity = ModuleHost.start();
        // Signed in as the app's login does it: session, then the profile from the backend.
        Session session = new OAX(activity).communityX().user().login("anna", "anna-pass").sync();
        // Loads the signed-in user's profile from the backend, as the app does after a login.
        OAApplication.refreshUser(activity);
        UserProfileRepository profile = RepositoryManager.instance(activity).getUserProfile();

        MyPageFragment page = openMyPage(activity);
        // The profile arrives asynchronously, so the test waits until the actions view's first
        // child shows the backend's name.
        ModuleHost.await(() -> "Anna Berger".equals(((TextView) find(page.requireView(), MyPageActionsView.class).getChildAt(0)).getText().toString()));
        ModuleHost.await(() -> find(page.requireView(), ProfileBannerView.class).getVisibility() == View.VISIBLE);
        assertEquals("The trail season has begun", ((TextView) find(page.requireView(), ProfileBannerView.class).getChildAt(0)).getText().toString());
        // Each pair is a title resource and an index into screens below. For example, lists maps
        // to 1, MyListsModuleFragment, while tracks and comments both map to 0, MapSearchFragment.
        int[][] entries = {{com.zendelix.navigation.R.string.tracks, 0}, {com.zendelix.navigation.R.string.comments, 0},
                {com.zendelix.navigation.R.string.lists, 1}, {com.zendelix.navigation.R.string.community_myProfile, 2}};
        Class<?>[] screens = {MapSearchFragment.class, MyListsModuleFragment.class, UserProfileFragment.class};
        for (int[] e : entries) {
            entry(top(activity), e[0]).performClick();
            assertTrue(screens[e[1]].isInstance(top(activity)));
            // Back must return to my page, so each entry is opened from the same starting screen.
            assertTrue(back(activity) instanceof MyPageFragment);
        }

        // Settings from the toolbar: the App category with its general screen, connected accounts and back.
        ((Toolbar) top(activity).requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_settings, 0);
        // The settings list is a child of the screen on top, not the top fragment itself.
        SettingsFragment settings = ModuleHost.child(top(activity), SettingsFragment.class);
        assertTrue(settings.findPreference(settings.getString(R.string.preference_key_app_category)).isVisible());
        ((PreferenceScreen) settings.findPreference(settings.getString(R.string.preference_key_app_general_screen))).performClick();
        // The general screen is a new SettingsFragment child of the top screen, found the same
        // way.
        SettingsFragment general = ModuleHost.child(top(activity), SettingsFragment.class);
        assertNotNull(general.findPreference(general.getString(R.string.preference_key_app_general_reset_dialogs)));
        back(activity);
        // The account category's connected-accounts entry becomes visible only once the profile is
        // loaded, so the test waits for it.
        ModuleHost.await(() -> settings.findPreference(settings.getString(R.string.preference_key_account_connected_accounts)).isVisible());
        settings.findPreference(settings.getString(R.string.preference_key_account_connected_accounts)).performClick();
        Fragment connected = top(activity);
        assertTrue(connected instanceof ConnectedAccountsModuleFragment);
        // The preference list sits two levels deep: inside the user preference fragment, inside
        // the connected accounts screen.
        UserPreferencesListFragment list = ModuleHost.child(ModuleHost.child(connected, app.ui.UserPreferenceFragment.class),
                UserPreferencesListFragment.class);
        // The account entries load asynchronously; "apple" must be listed before it can be
        // switched off.
        ModuleHost.await(() -> list.findPreference("apple") != null);
        // Disconnecting one account is saved to the backend, whose answer becomes the local profile.
        assertFalse(((SwitchPreferenceCompat) list.findPreference("apple")).callChangeListener(false));
        // The entry disappears once the backend's answer becomes the local profile, which then
        // lists only "google".
        ModuleHost.await(() -> list.findPreference("apple") == null);
        assertEquals(Collections.singletonList("google"), profile.loadBlocking(ME).getConnectedAccounts());
        // Back returns to the settings host, and the earlier settings reference stays usable for
        // the beacon screen entry.
        assertTrue(back(activity) instanceof SettingsHostFragment);
        settings.findPreference(settings.getString(R.string.preference_key_app_buddybeacon_screen)).performClick();
        assertTrue(top(activity) instanceof UserPreferenceModuleFragment);

        // The drawer's entries open the screens no other place opens.
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Each pair is a drawer menu id and the screen class it must open.
        Object[][] drawerScreens = {{R.id.menu_main_discover, DiscoverTabsFragment.class}, {R.id.menu_main_people, PeopleSearchFragment.class},
                {R.id.menu_main_team_activities, TeamActivitiesFragment.class}, {R.id.menu_main_new_condition, EditConditionFragment.class}};
        for (Object[] d : drawerScreens) {
            // Each item is selected through the activity's listener, which must report it as
            // handled.
            assertTrue(activity.onNavigationItemSelected(drawer.getMenu().findItem((Integer) d[0])));
            assertTrue(((Class<?>) d[1]).isInstance(top(activity)));
        }

        // A password-reset link opens its page; a banner's link opens with the user's token; an app link in it is handed on.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alpeadriatrail://reset-password?token=" + session.getToken())));
        // The reset link reuses the session's token, and the app's scheme routes it to the
        // password reset page.
        assertTrue(top(activity) instanceof PasswordResetFragment);
        MyPageFragment again = openMyPage(activity);
        // A banner link opened from my page goes to a web screen whose URL carries the user's
        // token.
        again.openUrl("http://127.0.0.1/banner");
        UrlModuleFragment web = (UrlModuleFragment) top(activity);
        assertTrue(web.getUrl(), web.getUrl().contains("token=" + session.getToken()));
        // An app link inside the web screen is handed on: handleUrl returns true and an activity
        // is started with that exact URL.
        assertTrue(web.handleUrl("zendelix://tracks"));
        assertEquals("zendelix://tracks", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
