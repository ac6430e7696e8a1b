/*
 * Shows one offline list inside a frame created in code. newInstance stores the content type's
 * name and the offline-mode title as arguments. onCreateView reads the type back and adds an
 * OoiListFragment for either maps or the other offline content.
 */
package modules;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.showcase.framework.BaseModuleFragment;
import com.zendelix.showcase.offline.OfflineTypes;

import lists.OoiListFragment;

/** The saved offline content or offline maps, opened from the settings: the list of the given type. */
public class OfflineModuleFragment extends BaseModuleFragment {
    private static final String ARG_TYPE = "offline_content_type";

    public static OfflineModuleFragment newInstance(Context context, OfflineTypes.ContentType type) {
        OfflineModuleFragment fragment = new OfflineModuleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.name());
        args.putString(ARG_MODULE_TITLE, context.getString(com.zendelix.alpeadriatrail.R.string.offline_mode));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        // A generated id gives the child transaction a container to add into.
        root.setId(View.generateViewId());
        // After a restore, the child fragment manager re-creates the list itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            // Any stored type other than MAP, or none at all, selects the non-map list.
            boolean maps = OfflineTypes.ContentType.MAP.name().equals(requireArguments().getString(ARG_TYPE));
            // The first two flags are always opposite, so each list asks for exactly one of the
            // two kinds.
            getChildFragmentManager().beginTransaction().add(root.getId(), OoiListFragment.builder().offlineItems(!maps, maps, 2500).build()).commit();
        }
        registerContentView(root);
        return root;
    }
}
