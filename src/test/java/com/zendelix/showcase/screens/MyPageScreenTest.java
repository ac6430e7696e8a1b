package com.zendelix.showcase.screens;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.mypage.MyPageActionHelper;
import app.ui.MapSearchFragment;
import app.ui.MyPageFragment;
import appnavigation.NavSection;
import mypage.MyPageAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyPageScreenTest {

    private static final User USER = new User.Builder().id("u7").build();

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    private static MyPageFragment openMyPage(MainActivity activity) {
        assertTrue(activity.navigateToSection(NavSection.COMMUNITY));
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof MyPageFragment);
        return (MyPageFragment) shown;
    }

    @SuppressWarnings("unchecked")
    private static void publish(Activity activity, SyncStatus status) {
        ((MutableLiveData<SyncStatus>) RepositoryManager.instance(activity).getSyncManager().getSyncStatusLiveData()).setValue(status);
        ShadowLooper.idleMainLooper();
    }

    /** The text of the snackbar on screen (the last one with text), or null. */
    private static String snackbarText(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collectSnackbarTexts(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private static void collectSnackbarTexts(View view, List<TextView> out) {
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

        publish(activity, SyncStatus.builder().build());
        page.onChanged(null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_container).getVisibility());
        assertFalse(root.findViewById(R.id.button_synchronize).getVisibility() == View.VISIBLE);
        assertFalse(root.findViewById(R.id.swipe_refresh_layout).isEnabled());
        assertEquals(0, toolbar.getMenu().size());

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

        publish(activity, SyncStatus.builder().running(true).queriedRepositories(Collections.singletonList(Repository.Type.USER_PROFILE))
                .currentRepositories(Collections.singletonList(Repository.Type.USER_PROFILE)).build());
        assertFalse(sync.isEnabled());
        assertEquals(activity.getString(com.zendelix.navigation.R.string.syncing, activity.getString(com.zendelix.navigation.R.string.profile)),
                snackbarText(activity));

        publish(activity, SyncStatus.builder().running(true).queriedRepositories(Collections.singletonList(Repository.Type.BUDDY_BEACON)).build());
        assertTrue(sync.isEnabled());
        // Idle with content waiting for upload: the count is offered.
        publish(activity, SyncStatus.builder().unsyncedObjectIds(Arrays.asList("baskets:1", "routes:2", "routes:3")).build());
        assertEquals(activity.getResources().getQuantityString(com.zendelix.navigation.R.plurals.sync_pending_element_quantity, 3, 3), snackbarText(activity));
        publish(activity, SyncStatus.builder().build());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(snackbarText(activity));
    }

    /** Own-content actions open their list for a signed-in user; tabs and menu item follow the action. */
    @Test
    public void actionsOpenListsWithTheirTabs() {
        MainActivity activity = ModuleHost.start();
        MyPageFragment page = openMyPage(activity);
        page.onChanged(USER);
        page.performAction(MyPageAction.OPEN_COMMENTS);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MapSearchFragment);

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
        assertEquals(0, helper.shouldShowOfflineHint(activity, MyPageAction.OPEN_DOWNLOADS));
    }
}
