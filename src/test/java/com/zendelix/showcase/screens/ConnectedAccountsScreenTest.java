/*
 * Robolectric test that the connected accounts module hides its user preferences behind a busy
 * state only while the user profile repository is syncing. The app is started through ModuleHost
 * and the module is opened; publish then pushes hand-built SyncStatus values into the sync
 * manager's LiveData, and after each one the test checks the content fragment and the loading
 * view.
 */
package com.zendelix.showcase.screens;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.framework.views.LoadingStateView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import app.ui.ConnectedAccountsModuleFragment;
import app.ui.UserPreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectedAccountsScreenTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * The unchecked cast to MutableLiveData lets the test set a status directly. setValue must run
     * on the main thread, where Robolectric runs tests, and idling the looper lets observers react
     * before the asserts.
     */
    @SuppressWarnings("unchecked")
    private static void publish(MainActivity activity, SyncStatus status) {
        ((MutableLiveData<SyncStatus>) RepositoryManager.instance(activity).getSyncManager().getSyncStatusLiveData()).setValue(status);
        ShadowLooper.idleMainLooper();
    }

    /** The module shows the user preferences, hidden behind the busy state only while the profile itself syncs. */
    @Test
    public void preferencesHiddenWhileProfileSyncs() {
        MainActivity activity = ModuleHost.start();
        ConnectedAccountsModuleFragment module = ModuleHost.open(activity, ConnectedAccountsModuleFragment.newInstance());
        // The content fragment and the loading view are looked up once, so each later assert
        // checks these same instances.
        Fragment content = module.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        LoadingStateView loading = module.requireView().findViewById(R.id.loading_state);
        assertTrue(content instanceof UserPreferenceFragment);
        assertFalse(content.isHidden());

        // The sync is running with BASKETS and USER_PROFILE both queried and neither done, so the
        // profile counts as syncing.
        SyncStatus running = SyncStatus.builder().running(true)
                .queriedRepositories(Arrays.asList(Repository.Type.BASKETS, Repository.Type.USER_PROFILE)).build();
        publish(activity, running);
        assertTrue(content.isHidden());
        assertEquals(LoadingStateView.State.BUSY, loading.getState());

        // The profile is done while the rest still syncs: content is back.
        publish(activity, running.newBuilder().doneRepositories(Collections.singleton(Repository.Type.USER_PROFILE)).build());
        assertFalse(content.isHidden());
        assertEquals(LoadingStateView.State.IDLE, loading.getState());

        // A sync of other repositories leaves the content shown.
        publish(activity, SyncStatus.builder().running(true).queriedRepositories(Collections.singletonList(Repository.Type.BASKETS)).build());
        assertFalse(content.isHidden());
    }
}
