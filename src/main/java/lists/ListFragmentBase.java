package lists;

import com.zendelix.showcase.framework.BaseFragment;

/** A fragment showing a paged list; tracks whether a page is being loaded. */
public abstract class ListFragmentBase extends BaseFragment {

    private boolean mLoading;

    public boolean isLoading() {
        return mLoading;
    }

    /** Called by the list when a load starts and when it ends. */
    protected void setLoading(boolean loading) {
        mLoading = loading;
    }
}
