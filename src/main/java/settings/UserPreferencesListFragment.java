package settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;

/** The user's buddy beacon preference as a list page. */
public class UserPreferencesListFragment extends SettingsPreferenceFragment {
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        PreferenceScreen screen = getPreferenceScreen();
        SwitchPreferenceCompat beacon = new SwitchPreferenceCompat(requireContext());
        beacon.setPersistent(false);
        beacon.setTitle(com.zendelix.navigation.R.string.buddybeacon_heading);
        beacon.setChecked(BuddyBeaconSettings.Holder.getInstance(requireContext()).isActive());
        beacon.setEnabled(false);
        screen.addPreference(beacon);
    }
}
