/*
 * Configures the shared suggestion list for a module search and forwards its events to the parent
 * fragment's Listener. newInstance limits the sources to direct text, recent entries and the
 * coordinate picker. setQuery reports busy before handing the query to the base class, and the
 * base class's onSuggestionsUpdated callback clears it again, so each query yields a busy true
 * followed by a busy false. A selected suggestion is routed by its runtime type to one listener
 * method.
 */
package search;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.Arrays;

import suggest.SuggestFragment;
import viewmodel.SuggestSources;

/** Suggestions under a module's search bar, reported to the parent's Listener. */
public class SearchSuggestFragment extends SuggestFragment {

    public interface Listener {
        void onCoordinateSuggestionSelected(SearchSuggestFragment fragment, CoordinateSuggestion suggestion);

        void onEnterCoordinatesSuggestion(SearchSuggestFragment fragment, @Nullable EnterCoordinatesSuggestion suggestion);

        void onLocationSuggestionSelected(SearchSuggestFragment fragment, LocationSuggestion suggestion);

        void onOoiSuggestionSelected(SearchSuggestFragment fragment, OoiSuggestion suggestion);

        void onSearchSuggestionSelected(SearchSuggestFragment fragment, SearchSuggestion suggestion);

        void onSearchBusyChanged(SearchSuggestFragment fragment, boolean busy);
    }

    public static SearchSuggestFragment newInstance() {
        SearchSuggestFragment fragment = new SearchSuggestFragment();
        fragment.setArguments(arguments(Arrays.asList(SuggestSources.Source.DIRECT_TEXT,
                SuggestSources.Source.RECENT, SuggestSources.Source.COORDINATE_PICKER), null));
        return fragment;
    }

    /** Back to the suggestions for an empty query. */
    public void reset() {
        showInitialSuggestions();
    }

    public void setQuery(String query) {
        Listener listener = listener();
        // Busy is reported before updateQuery is called, so the true for a query comes before the
        // false sent from onSuggestionsUpdated, even if the update finishes at once.
        if (listener != null) listener.onSearchBusyChanged(this, true);
        updateQuery(query, null);
    }

    @Override
    protected void onSuggestionsUpdated(boolean performedSearch) {
        Listener listener = listener();
        // The performedSearch flag is ignored: busy is cleared after every update, whether or not
        // a search ran.
        if (listener != null) listener.onSearchBusyChanged(this, false);
    }

    @Override
    protected void onSuggestionSelected(Suggestion suggestion) {
        Listener listener = listener();
        if (listener == null) return;
        // The checks run in this order, so if one of these types extends another, the earlier
        // check wins. A suggestion matching none of the types is dropped without a callback.
        if (suggestion instanceof CoordinateSuggestion) listener.onCoordinateSuggestionSelected(this, (CoordinateSuggestion) suggestion);
        else if (suggestion instanceof EnterCoordinatesSuggestion) listener.onEnterCoordinatesSuggestion(this, (EnterCoordinatesSuggestion) suggestion);
        else if (suggestion instanceof OoiSuggestion) listener.onOoiSuggestionSelected(this, (OoiSuggestion) suggestion);
        else if (suggestion instanceof LocationSuggestion) listener.onLocationSuggestionSelected(this, (LocationSuggestion) suggestion);
        else if (suggestion instanceof SearchSuggestion) listener.onSearchSuggestionSelected(this, (SearchSuggestion) suggestion);
    }

    @Nullable
    private Listener listener() {
        // As in the search bar, only a parent fragment can receive these events.
        return getParentFragment() instanceof Listener ? (Listener) getParentFragment() : null;
    }
}
