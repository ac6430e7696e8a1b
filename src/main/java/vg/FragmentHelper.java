package vg;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class FragmentHelper {
    private FragmentHelper() {
    }

    /** True while child fragments may be added: attached, alive and state not yet saved. */
    public static boolean canAddFragment(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        return fragment.isAdded() && !fragment.isRemoving() && activity != null && !activity.isFinishing()
                && !activity.isDestroyed() && !fragment.getChildFragmentManager().isStateSaved();
    }
}
