/*
 * The screen keeps the beacon switch at index 0, built once in onCreatePreferences. Each user that
 * CurrentUserStore emits rebuilds every preference after it. No switch applies a tap directly:
 * each listener returns false, so the switch keeps its old state. The beacon change goes to
 * BuddyBeaconSettings, and beaconListener re-reads it. Account changes go through updateSettings;
 * onSaved merges the answer into the current profile, stores it in the repository and hands the
 * result to onChanged. The loading view shows busy from save until the store finishes or the save
 * fails.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager;
import com.zendelix.showcase.buddybeacon.BuddyBeaconNavigation;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.Collections;

import app.viewmodel.CurrentUserStore;

/**
 * The buddy beacon preference, then the signed-in user's connected accounts and account
 * preferences from the profile. A change is saved through the SDK to the backend, and the profile
 * it answers is stored as the local user profile.
 */
public class UserPreferencesListFragment extends SettingsPreferenceFragment implements Observer<User> {
    /**
     * The latest profile given to onChanged; disconnect reads its accounts and onSaved merges the
     * server's answer into it.
     */
    @Nullable
    private User user;
    @Nullable
    private SwitchPreferenceCompat beacon;
    /**
     * Held in a field so that unregister receives the same listener instance that register got.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener beaconListener = (prefs, key) -> showBeacon();

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        PreferenceScreen screen = getPreferenceScreen();
        beacon = new SwitchPreferenceCompat(requireContext());
        // Not persistent, because its checked state comes from BuddyBeaconSettings and not from a
        // key of its own.
        beacon.setPersistent(false);
        beacon.setTitle(com.zendelix.navigation.R.string.buddybeacon_heading);
        beacon.setOnPreferenceChangeListener((preference, value) -> onBeaconSwitched((Boolean) value));
        screen.addPreference(beacon);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observed with the view's lifecycle, so onChanged runs only while the view exists and
        // stops at onDestroyView.
        CurrentUserStore.of(this).observe(getViewLifecycleOwner(), this);
        BuddyBeaconManager.register(requireContext(), beaconListener);
        // Sets the switch at once, since beaconListener fires only on later changes to the
        // settings.
        showBeacon();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onViewCreated, so the listener does not outlive the
        // view.
        BuddyBeaconManager.unregister(requireContext(), beaconListener);
        super.onDestroyView();
    }

    /** The switch shows whether the beacon runs. */
    private void showBeacon() {
        // beacon is null until onCreatePreferences has run.
        if (beacon != null) beacon.setChecked(BuddyBeaconSettings.Holder.getInstance(requireContext()).isActive());
    }

    /**
     * Off stops the beacon; on opens the beacon's people picker from this screen, as the map's beacon entry does. The
     * switch follows the beacon's settings, not the tap.
     */
    private boolean onBeaconSwitched(boolean on) {
        // The picker opens from the parent fragment. The switch turns on only once the settings
        // change and beaconListener calls showBeacon.
        if (on) BuddyBeaconNavigation.openBuddyBeacon(getParentFragment(), null);
        else BuddyBeaconSettings.Holder.getInstance(requireContext()).setRecipients(Collections.emptySet());
        // Returning false stops the preference library from storing the tapped value; showBeacon
        // sets the real state.
        return false;
    }

    @Override
    public void onChanged(@Nullable User user) {
        this.user = user;
        PreferenceScreen screen = getPreferenceScreen();
        // The user's entries of an earlier profile go; the beacon switch stays first.
        while (screen.getPreferenceCount() > 1) {
            // Index 1 is removed each time, so the entries behind it move up. For example, beacon,
            // accounts and hideUntranslated (3 entries) take two removals, leaving only the
            // beacon. A removed category takes its account switches with it.
            screen.removePreference(screen.getPreference(1));
        }
        if (user == null) {
            // With no user, only the beacon switch remains.
            return;
        }
        Context context = requireContext();
        PreferenceCategory accounts = createPreferenceGroup(context, getString(R.string.community_connectedAccounts), null, false);
        screen.addPreference(accounts);
        for (String account : user.getConnectedAccounts()) {
            SwitchPreferenceCompat connected = new SwitchPreferenceCompat(context);
            connected.setPersistent(false);
            connected.setKey(account);
            connected.setTitle(account);
            // Every listed account is connected, so each switch starts on, and the only change a
            // tap can ask for is off.
            connected.setChecked(true);
            // The tapped value is ignored: any change of this switch asks to disconnect the
            // account.
            connected.setOnPreferenceChangeListener((preference, value) -> disconnect(account));
            accounts.addPreference(connected);
        }

        User.AccountSettings settings = user.getAccountSettings();
        SwitchPreferenceCompat hideUntranslated = new SwitchPreferenceCompat(context);
        hideUntranslated.setPersistent(false);
        hideUntranslated.setTitle(R.string.user_preferences_hide_untranslated);
        // Missing account settings count as not hiding.
        hideUntranslated.setChecked(settings != null && settings.getTranslationPreference() == TranslationPreference.HIDE_UNTRANSLATED);
        // value is the requested new state; save returns false, so the switch keeps its old state
        // until the saved profile comes back.
        hideUntranslated.setOnPreferenceChangeListener((preference, value) -> save(translationSettings((Boolean) value)));
        screen.addPreference(hideUntranslated);
    }

    private boolean disconnect(String account) {
        // A partial update holding only the accounts that remain. For example, accounts [a, b] and
        // a switched off give {"connectedAccounts": ["b"]}. Every entry equal to account is
        // dropped.
        ObjectNode settings = ObjectMappers.getSharedMapper().createObjectNode();
        ArrayNode remaining = settings.putArray("connectedAccounts");
        // user is non-null here, because the account switches exist only after onChanged got a
        // non-null user.
        for (String connected : user.getConnectedAccounts()) {
            if (!connected.equals(account)) {
                remaining.add(connected);
            }
        }
        return save(settings);
    }

    private static ObjectNode translationSettings(boolean hideUntranslated) {
        ObjectNode settings = ObjectMappers.getSharedMapper().createObjectNode();
        // The body is {"accountSettings": {"translationPreference": raw}}, where raw is the raw
        // value of HIDE_UNTRANSLATED when on and of SHOW_ALL when off.
        settings.putObject("accountSettings").put("translationPreference",
                (hideUntranslated ? TranslationPreference.HIDE_UNTRANSLATED : TranslationPreference.SHOW_ALL).mRawValue);
        return settings;
    }

    /** Sends [settings]; the switches keep their state until the saved profile is shown. */
    private boolean save(ObjectNode settings) {
        setBusy(true);
        // The application context is taken now because requireContext throws once the fragment is
        // detached. The callback may arrive after that, and it does not hold the activity.
        Context app = requireContext().getApplicationContext();
        new OAX(app).communityX().user().updateSettings(settings).async(saved -> onSaved(app, saved));
        // false keeps the switch unchanged; onChanged later rebuilds every switch from the saved
        // profile.
        return false;
    }

    private void onSaved(Context app, @Nullable User saved) {
        // Read once, because onChanged may replace user while the save is running.
        User current = user;
        // A failed save (null) or a signed-out screen only clears busy, so the switches keep
        // showing the old values.
        if (saved == null || current == null) {
            setBusy(false);
            return;
        }
        // Only the two fields this screen edits are taken from the server's answer; the rest of
        // the current local profile is kept.
        User local = current.newBuilder().accountSettings(saved.getAccountSettings())
                .connectedAccounts(saved.getConnectedAccounts()).build();
        RepositoryManager.instance(app).getUserProfile().update(local).async(stored -> {
            setBusy(false);
            // The store may answer after the fragment has left, and onChanged needs requireContext
            // and the screen.
            if (isAdded()) {
                // When the store returns null, the merged profile is shown.
                onChanged(stored != null ? stored : local);
            }
        });
    }

    private void setBusy(boolean busy) {
        LoadingStateView loading = getLoadingStateView();
        // Null when the view is gone, for example when a save finishes after onDestroyView.
        if (loading != null) {
            loading.setState(busy ? LoadingStateView.State.BUSY : LoadingStateView.State.IDLE);
        }
    }
}
