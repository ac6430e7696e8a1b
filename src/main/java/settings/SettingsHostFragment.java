package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.BaseModuleFragment;

import java.util.List;

/** Module screen that hosts the SettingsFragment and opens the pages it asks for. */
public class SettingsHostFragment extends BaseModuleFragment implements BaseFragment.Callbacks {
    private static final String TAG_SETTINGS = "settings_fragment";

    public static SettingsHostFragment newInstance() {
        return new SettingsHostFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setId(View.generateViewId());
        if (getChildFragmentManager().findFragmentByTag(TAG_SETTINGS) == null)
            getChildFragmentManager().beginTransaction().add(root.getId(), new SettingsFragment(), TAG_SETTINGS).commit();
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
}
