package suggest;

import android.content.Context;

import com.zendelix.sdk.api.filter.FilterQueryX;

/**
 * The search the map screen shows: filter and search area. One state is kept for the full-text
 * search and one for the map search, for the life of the process.
 */
public final class SearchState {
    private static SearchState sMapSearch;
    private static SearchState sFullTextSearch;

    private FilterQueryX filterQuery;
    private SearchAreaChip searchAreaChip;

    private SearchState() {
        reset();
    }

    public static synchronized SearchState getInstance(Context context, boolean fullTextSearch) {
        if (fullTextSearch) {
            if (sFullTextSearch == null) sFullTextSearch = new SearchState();
            return sFullTextSearch;
        }
        if (sMapSearch == null) sMapSearch = new SearchState();
        return sMapSearch;
    }

    /** Back to an empty filter over the visible map area. */
    public void reset() {
        filterQuery = FilterQueryX.builder().build();
        searchAreaChip = SearchAreaChip.Reset.INSTANCE;
    }

    public FilterQueryX getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(FilterQueryX filterQuery) {
        this.filterQuery = filterQuery != null ? filterQuery : FilterQueryX.builder().build();
    }

    public SearchAreaChip getSearchAreaChip() {
        return searchAreaChip;
    }

    public void setSearchAreaChip(SearchAreaChip chip) {
        searchAreaChip = chip != null ? chip : SearchAreaChip.Reset.INSTANCE;
    }
}
