/*
 * Hosts one SettingsFragment in a frame and acts for it. Nested preference screens come back
 * through onPreferenceStartScreen and open as a new instance of this module with the screen's key
 * as root. Page requests arrive through the Callbacks methods and go to the module navigator, and
 * positive answers to its confirm dialogs are carried out here by dialog tag. The root key travels
 * in the arguments, which are handed unchanged to the SettingsFragment.
 */
package settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncTrigger;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.BaseModuleFragment;

import java.util.List;

import account.LogoutFragment;
import alert.AlertDialogFragment;

/**
 * Module screen that hosts the SettingsFragment, opens the pages it asks for (a nested preference
 * screen opens as a module of its own with that screen as root) and carries out the confirmed
 * dialogs it shows (sign-out, profile deletion, sync reset).
 */
public class SettingsHostFragment extends BaseModuleFragment implements BaseFragment.Callbacks,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AlertDialogFragment.ConfirmDialogListener {
    private static final String TAG_SETTINGS = "settings_fragment";

    public static SettingsHostFragment newInstance() {
        return new SettingsHostFragment();
    }

    static SettingsHostFragment newInstance(String rootKey) {
        SettingsHostFragment fragment = new SettingsHostFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setId(R.id.settings_container);
        // After a configuration change the child manager restores the existing fragment under this
        // tag, so a new one is added only when none exists.
        if (getChildFragmentManager().findFragmentByTag(TAG_SETTINGS) == null) {
            SettingsFragment settings = new SettingsFragment();
            settings.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(root.getId(), settings, TAG_SETTINGS).commit();
        }
        registerContentView(root);
        return root;
    }

    @Override
    public void onDialogResult(AlertDialogFragment fragment, int which) {
        // The dialog is dismissed on every answer; an action follows only for the positive button
        // on a tagged dialog while the settings fragment is present.
        fragment.dismiss();
        SettingsFragment settings = (SettingsFragment) getChildFragmentManager().findFragmentByTag(TAG_SETTINGS);
        if (which != DialogInterface.BUTTON_POSITIVE || settings == null || fragment.getTag() == null) return;
        // The application context outlives this fragment, which the asynchronous delete below may
        // not; for that reason isAdded is checked before the result is posted.
        Context context = requireContext().getApplicationContext();
        switch (fragment.getTag()) {
            case "logout_dialog":
                settings.showLoading(true);
                // The sign-out runs in a LogoutFragment added under the settings fragment, which
                // shows its loading state meanwhile.
                settings.getChildFragmentManager().beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commit();
                break;
            case "delete_profile":
                new OAX(context).communityX().user().deleteAccount().async(unit -> {
                    Bundle result = new Bundle();
                    // A non-null result counts as success; the flag reaches the parent manager
                    // under the profile-deletion result key.
                    result.putBoolean("profile_deleted", unit != null);
                    if (isAdded()) getParentFragmentManager().setFragmentResult("profile_deletion_module_fragment_profile_deleted", result);
                });
                break;
            case "reset_sync":
                // This only requests a user-triggered community sync; no result comes back here.
                RepositoryManager.instance(context).requestCommunitySync(SyncTrigger.USER);
                break;
            default:
                break;
        }
    }

    public BaseFragment.Callbacks getCallbacks() {
        return this;
    }

    /** Signed out, a nested screen (the account page, the one that asks for a reset) closes: the settings below offer sign-in. */
    @Override
    public void resetContent() {
        navigator().pop();
    }

    @Override
    public void openModule(BaseModuleFragment fragment, @Nullable List<Pair<View, String>> sharedElements) {
        navigator().open(fragment, sharedElements);
    }

    @Override
    public boolean onPreferenceStartScreen(@NonNull PreferenceFragmentCompat caller, @NonNull PreferenceScreen screen) {
        // Returning true tells the preference library that the screen has been handled, so the
        // library does not open it itself.
        navigator().open(newInstance(screen.getKey()), null);
        return true;
    }
}
