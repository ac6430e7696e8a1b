package settings;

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

import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.BaseModuleFragment;

import java.util.List;

/**
 * Module screen that hosts the SettingsFragment and opens the pages it asks for; a nested
 * preference screen opens as a module of its own with that screen as root.
 */
public class SettingsHostFragment extends BaseModuleFragment implements BaseFragment.Callbacks,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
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
        if (getChildFragmentManager().findFragmentByTag(TAG_SETTINGS) == null) {
            SettingsFragment settings = new SettingsFragment();
            settings.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(root.getId(), settings, TAG_SETTINGS).commit();
        }
        registerContentView(root);
        return root;
    }

    public BaseFragment.Callbacks getCallbacks() {
        return this;
    }

    @Override
    public void openModule(BaseModuleFragment fragment, @Nullable List<Pair<View, String>> sharedElements) {
        navigator().open(fragment, sharedElements);
    }

    @Override
    public boolean onPreferenceStartScreen(@NonNull PreferenceFragmentCompat caller, @NonNull PreferenceScreen screen) {
        navigator().open(newInstance(screen.getKey()), null);
        return true;
    }
}
