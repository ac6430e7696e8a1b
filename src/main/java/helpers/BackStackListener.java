package helpers;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Listens to the child back stack of a fragment and reports the top entry names and entry counts
 * before and after each change. With {@link #forEntry} only changes that put the named entry on
 * top or take it off are reported; with {@link #ignoringTag} such changes are the ones left out.
 */
public abstract class BackStackListener implements FragmentManager.OnBackStackChangedListener {

    private final Fragment mFragment;
    @Nullable private String mEntry;
    @Nullable private String mIgnoredTag;
    @Nullable private String mLastName;
    private int mLastCount;

    public BackStackListener(Fragment fragment) {
        mFragment = fragment;
    }

    public BackStackListener forEntry(String entryName) {
        mEntry = entryName;
        return this;
    }

    public BackStackListener ignoringTag(String tag) {
        mIgnoredTag = tag;
        return this;
    }

    public abstract void onBackStackChanged(@Nullable String currentEntryName, @Nullable String previousEntryName,
                                            int entryCount, int previousEntryCount);

    @Override
    public final void onBackStackChanged() {
        FragmentManager fm = mFragment.getChildFragmentManager();
        int count = fm.getBackStackEntryCount();
        String name = count > 0 ? fm.getBackStackEntryAt(count - 1).getName() : null;
        String previousName = mLastName;
        int previousCount = mLastCount;
        mLastName = name;
        mLastCount = count;
        if (mIgnoredTag != null && (mIgnoredTag.equals(name) || mIgnoredTag.equals(previousName))) return;
        if (mEntry == null || mEntry.equals(name) || mEntry.equals(previousName)) {
            onBackStackChanged(name, previousName, count, previousCount);
        }
    }
}
