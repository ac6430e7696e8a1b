/*
 * Gives subclasses an empty preference screen to fill in code, and wraps the library's list view
 * in a FrameLayout with a LoadingStateView centered over it. The loading view lives only from
 * onCreateView to onDestroyView, so getLoadingStateView returns null outside that span and callers
 * must check for it. createPreferenceGroup makes categories that store nothing themselves; the
 * subclass adds them to the screen.
 */
package settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.zendelix.showcase.framework.views.LoadingStateView;

/**
 * Base of settings pages that build their preferences in code, with a loading state view over
 * the list.
 */
public abstract class SettingsPreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no view of a
     * destroyed hierarchy.
     */
    @Nullable
    private LoadingStateView loadingStateView;

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        // The screen starts with no preferences; subclasses call this first and then add their own
        // to getPreferenceScreen().
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        // The library's list is inflated with root as its parent and added first, so the loading
        // view added after it is drawn on top.
        root.addView(super.onCreateView(inflater, root, savedInstanceState));
        loadingStateView = new LoadingStateView(requireContext());
        root.addView(loadingStateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onDestroyView() {
        // After this, asynchronous work that finishes late gets null from getLoadingStateView and
        // has to skip the view.
        loadingStateView = null;
        super.onDestroyView();
    }

    /** A titled group for preferences; add it to the screen before adding preferences to it. */
    protected PreferenceCategory createPreferenceGroup(Context context, @Nullable CharSequence title,
                                                       @Nullable CharSequence summary, boolean iconSpaceReserved) {
        PreferenceCategory group = new PreferenceCategory(context);
        group.setTitle(title);
        group.setSummary(summary);
        group.setIconSpaceReserved(iconSpaceReserved);
        // Not persistent, so the category writes no value to SharedPreferences.
        group.setPersistent(false);
        return group;
    }

    @Nullable
    public LoadingStateView getLoadingStateView() {
        return loadingStateView;
    }
}
