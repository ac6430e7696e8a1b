/*
 * Robolectric tests of the user profile screen against a TestBackend that is started once for the
 * whole class. Each test gets a MainActivity from ModuleHost.start. It opens a UserProfileFragment
 * by user id, or binds the profile views directly, and hands a condition to ModuleHost.await
 * before it reads views, toolbar menu items, child fragments or dialogs. Tests that need a
 * signed-in viewer log in as "anna" through OAX first. ModuleHost.finish runs after every test.
 * Two recursive helpers walk a view tree: one collects the visible texts, the other the clickable
 * views.
 */
package com.zendelix.showcase.screens;

import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.alpeadriatrail.R;
import com.bumptech.glide.RequestManager;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.UserProfileRepository;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.community.userprofile.views.UserProfileInfoView;
import com.zendelix.showcase.community.userprofile.views.UserProfileQuickFactsView;
import com.zendelix.showcase.framework.views.LoadingStateView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dates.DateFormatterFactory;
import app.settings.AppSettings;
import app.ui.UserProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Each test runs in a Robolectric sandbox, so the Android classes, the looper and the dialogs are
 * Robolectric's simulated ones.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileScreenTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    /**
     * The local id the repository uses for the viewer's own profile; ownProfileShowsEditAndFacts
     * opens the profile by this id rather than by a backend user id.
     */
    private static final String ME = UserProfileRepository.userProfileDefaultLocalId();

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Depth-first, with a parent's text before its children's. A view that is INVISIBLE or GONE is
     * skipped together with its whole subtree. TextView subclasses such as Button count as
     * TextViews too.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The own profile, loaded from the backend after sign-in, shows from the device: edit button, public message, its facts and website. */
    @Test
    public void ownProfileShowsEditAndFacts() {
        // Signs in before the activity starts, so the profile opened by ME belongs to this
        // account.
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("anna", "anna-pass").sync();
        MainActivity activity = ModuleHost.start();
        // The profile is opened only once the app settings hold a value.
        ModuleHost.await(() -> AppSettings.getInstance(activity.getApplication()).getValue() != null);
        UserProfileFragment profile = ModuleHost.open(activity, UserProfileFragment.newInstanceById(activity, ME));
        View root = profile.requireView();
        LoadingStateView loading = root.findViewById(R.id.loading_state);
        // The assertions below run only after the loading view has reached IDLE, that is, after
        // the profile has loaded.
        ModuleHost.await(() -> loading.getState() == LoadingStateView.State.IDLE);

        // isOrWillBeShown also accepts a button whose show animation is still running.
        assertTrue(((FloatingActionButton) root.findViewById(R.id.fab_edit)).isOrWillBeShown());
        assertEquals(View.VISIBLE, root.findViewById(R.id.user_profile_public_message).getVisibility());
        assertTrue(root.findViewById(R.id.swipe_refresh_layout).isEnabled());
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // On the own profile, reporting stays offered and blocking does not.
        assertTrue(toolbar.getMenu().findItem(R.id.item_ugc_report).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.item_ugc_block).isVisible());

        List<String> shown = new ArrayList<>();
        // Only texts under content_container are collected, so text elsewhere on the screen cannot
        // satisfy the checks below.
        texts(root.findViewById(R.id.content_container), shown);
        // The collected list is the failure message, so a failing run prints what was actually on
        // screen; "3" and the website must each appear as a whole text.
        assertTrue(shown.toString(), shown.contains("3") && shown.contains("https://anna.example"));
        // The "tracks" label comes from the navigation module's resources, not from this app's R.
        assertTrue(shown.toString(), shown.contains(activity.getString(com.zendelix.navigation.R.string.tracks)));
    }

    /** A pull to refresh on a loaded profile reloads the user's feed too. */
    @Test
    public void pullToRefreshReloadsTheFeed() {
        // No sign-in here: the profile of u2 is opened as seen by a signed-out viewer.
        MainActivity activity = ModuleHost.start();
        UserProfileFragment profile = ModuleHost.open(activity, UserProfileFragment.newInstanceById(activity, "u2"));
        LoadingStateView loading = profile.requireView().findViewById(R.id.loading_state);
        ModuleHost.await(() -> loading.getState() == LoadingStateView.State.IDLE);
        // The fragment currently inside the feed's container is kept, to compare it with the one
        // present after the refresh.
        Fragment feed = profile.getChildFragmentManager().findFragmentByTag("user_feed");
        Fragment shown = feed.getChildFragmentManager().findFragmentById(R.id.fragment_container);

        ModuleHost.pullToRefresh(profile.requireView().findViewById(R.id.swipe_refresh_layout));
        // assertNotSame compares identity, so the refresh must put a new fragment instance in the
        // container; a reload that kept the same instance would fail. There is no wait between the
        // pull and this check.
        assertNotSame(shown, feed.getChildFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** On the profile of a user who follows the viewer, "Remove follower" asks, and a yes removes the follower. */
    @Test
    public void removeFollowerAsksAndRemoves() throws Exception {
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("anna", "anna-pass").sync();
        MainActivity activity = ModuleHost.start();
        // Marko follows the viewer, as the device's follower list says.
        Field store = RepositoryManager.class.getDeclaredField("preferences");
        // Without setAccessible, get would throw IllegalAccessException on the private field.
        store.setAccessible(true);
        ((SharedPreferences) store.get(RepositoryManager.instance(activity))).edit()
                .putStringSet(Repository.Type.SOCIAL_FOLLOWERS.getIdentifier(), Collections.singleton("u2")).commit();
        // The profile is opened only after the follower set is written. commit, unlike apply,
        // stores the value before it returns.
        UserProfileFragment profile = ModuleHost.open(activity, UserProfileFragment.newInstanceById(activity, "u2"));
        Toolbar toolbar = profile.requireView().findViewById(R.id.toolbar);
        // The menu item shows only once the profile has read u2 from the seeded follower set.
        ModuleHost.await(() -> toolbar.getMenu().findItem(R.id.item_remove_follower).isVisible());

        // The menu action opens a dialog fragment. idleMainLooper runs the pending main-thread
        // work, so the fragment has been added by the time it is looked up by tag.
        toolbar.getMenu().performIdentifierAction(R.id.item_remove_follower, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("remove_follower_dialog_tag");
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A User carrying only the id "u2" is enough as the key for isFollower.
        User marko = new User.Builder().id("u2").build();
        ModuleHost.await(() -> !RepositoryManager.instance(activity).getSocialFollowers().isFollower(marko));
    }

    /** Blocking a user drops their profile's sections; unblocking brings them back. */
    @Test
    public void blockThenUnblockBringsTheSectionsBack() {
        // Blocking needs a signed-in viewer, so the test logs in first.
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("anna", "anna-pass").sync();
        MainActivity activity = ModuleHost.start();
        UserProfileFragment profile = ModuleHost.open(activity, UserProfileFragment.newInstanceById(activity, "u2"));
        // The test waits for the feed first, so the first pass starts from a profile whose
        // sections are shown.
        ModuleHost.await(() -> feedShown(profile));
        // Two passes of the same menu action. With true, the block hides the sections; with false,
        // the same item unblocks and they return.
        for (boolean blocked : new boolean[] {true, false}) {
            ((Toolbar) profile.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_ugc_block, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each pass confirms twice: first the latest plain AlertDialog, then, after the looper
            // runs, the dialog fragment tagged "block_user_dialog_tag".
            ShadowLooper.idleMainLooper();
            DialogFragment dialog = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("block_user_dialog_tag");
            ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // When blocked is true, the test waits until feedShown is false; when it is false,
            // until feedShown is true.
            ModuleHost.await(() -> feedShown(profile) != blocked);
        }
    }

    /**
     * Returns false both when the child feed fragment is absent and when it is present but hidden.
     */
    private static boolean feedShown(UserProfileFragment profile) {
        Fragment feed = profile.getChildFragmentManager().findFragmentByTag("user_feed");
        return feed != null && !feed.isHidden();
    }

    /** A profile that is not on the device ends in the error state; without a user id the screen cannot start. */
    @Test
    public void unknownProfileShowsErrorAndIdIsRequired() {
        MainActivity activity = ModuleHost.start();
        UserProfileFragment profile = ModuleHost.open(activity, UserProfileFragment.newInstanceById(activity, "someone-else"));
        LoadingStateView loading = profile.requireView().findViewById(R.id.loading_state);
        // An id with no profile in the data must end in the error icon state, with pull-to-refresh
        // turned off.
        ModuleHost.await(() -> loading.getState() == LoadingStateView.State.ERRONEOUS_ICON);
        assertFalse(profile.requireView().findViewById(R.id.swipe_refresh_layout).isEnabled());

        try {
            ModuleHost.open(activity, UserProfileFragment.create("Nobody", null));
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it and the test fails if opening succeeds.
            throw new AssertionError("opened without user id");
        } catch (RuntimeException expected) {
            // String.valueOf turns a null message into "null", which fails the contains check
            // instead of throwing a NullPointerException.
            assertTrue(String.valueOf(expected.getMessage()).contains("without id"));
        }
    }

    /** The profile views stay hidden for a blocked user; facts are clickable only where there is something to open. */
    @Test
    public void profileViewsHideBlockedUsersAndEmptyColumns() {
        MainActivity activity = ModuleHost.start();
        OAX oa = new OAX(activity);
        DateFormatterFactory formatter = DateFormatterFactory.build(activity);
        RequestManager glide = OAGlide.with(activity);
        // The views are built and bound directly, outside any fragment. Info gets null attributes;
        // quick facts gets an empty Robolectric attribute set.
        UserProfileInfoView info = new UserProfileInfoView(activity, null);
        UserProfileQuickFactsView facts = new UserProfileQuickFactsView(activity, org.robolectric.Robolectric.buildAttributeSet().build());
        // The blocked user has content that would otherwise be shown: 2 published tracks and a
        // homepage.
        User blocked = new User.Builder().id("blocked-1").stats(Stats.builder().publishedTracksCount(2).build())
                .contact(User.Contact.builder().homepage("https://b.example").build()).build();
        // The block is recorded on the device before binding, so both views see it when they bind.
        RepositoryManager.instance(activity).getSocialBlocking().block(blocked).sync();

        info.bind(oa, glide, formatter, blocked);
        facts.bind(oa, glide, formatter, blocked);
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.GONE, facts.getVisibility());

        // newBuilder keeps the 2 published tracks, while the new id and the empty contact leave
        // this user unblocked and without a homepage.
        User other = blocked.newBuilder().id("free-1").contact(User.Contact.builder().build()).build();
        info.bind(oa, glide, formatter, other);
        facts.bind(oa, glide, formatter, other);
        // With no homepage, the website row is GONE even though the info view itself is shown.
        assertEquals(View.GONE, info.findViewById(R.id.table_row_website).getVisibility());
        assertEquals(View.VISIBLE, facts.getVisibility());
        List<View> clickable = new ArrayList<>();
        collectClickable(facts, clickable);
        // Exactly one clickable view. collectClickable also counts the facts view itself and every
        // clickable descendant, including one nested inside another.
        assertEquals(1, clickable.size());
    }

    /**
     * Unlike texts, this walk does not skip hidden views, so a clickable view that is GONE is
     * still counted.
     */
    private static void collectClickable(View view, List<View> out) {
        if (view.isClickable()) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectClickable(((ViewGroup) view).getChildAt(i), out);
    }
}
