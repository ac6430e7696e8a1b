package modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.showcase.framework.BaseModuleFragment;

import settings.UserPreferencesListFragment;

/** Settings page of the buddy beacon (sharing one's position with chosen people). */
public class BuddyBeaconFragment extends BaseModuleFragment {

    public static BuddyBeaconFragment newInstance() {
        BuddyBeaconFragment fragment = new BuddyBeaconFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODULE_TITLE_ID, com.zendelix.navigation.R.string.buddybeacon_heading);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setId(View.generateViewId());
        // The child is restored by the fragment manager after recreation, so it is added only once.
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction().add(root.getId(), new UserPreferencesListFragment()).commit();
        registerContentView(root);
        return root;
    }
}
