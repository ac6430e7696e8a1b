package app.pager;

import androidx.annotation.Nullable;

import com.zendelix.sdk.paging.Pager;

import java.util.List;

/** One state of a paged list: the items loaded so far, the pager that loads more, the last page answer. */
public class PagerData<T> {
    private final Pager<T> mPager;
    private final List<T> mItems;
    @Nullable private final Object mResponse;
    @Nullable private final Integer mPage;

    public PagerData(Pager<T> pager, List<T> items, @Nullable Object response, @Nullable Integer page) {
        mPager = pager;
        mItems = items;
        mResponse = response;
        mPage = page;
    }

    public Pager<T> getPager() { return mPager; }
    public List<T> getItems() { return mItems; }
    public List<T> items() { return mItems; }
    /** The answer of the last page request; null while nothing was loaded. */
    @Nullable public Object getResponse() { return mResponse; }
    /** Number of the last page loaded; null before the first. */
    @Nullable public Integer page() { return mPage; }
}
