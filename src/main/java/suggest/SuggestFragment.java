/*
 * Builds a tappable list of suggestions for the typed text from each source named in the fragment
 * arguments, optionally limited to one suggestion type. updateQuery clears and rebuilds the list
 * at once from the direct text, typed coordinates and recent searches, then informs the listener.
 * It also starts a request to the suggest service, and onApiSuggestions splices that answer in
 * later if the text is still current. The suggestions list and the adapter's rows stay
 * index-aligned, so a tapped row maps back to its Suggestion. The arguments must be set, as
 * newInstance does, before any update, because every source and type check reads requireArguments.
 */
package suggest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import viewmodel.SuggestSources;

/**
 * Lists search suggestions for the typed text from the configured sources (the text itself,
 * the suggest service's contents, recent searches, typed coordinates) and reports a tap to the
 * parent (or activity) Listener.
 */
public class SuggestFragment extends Fragment {
    /**
     * Sources are stored by their enum name(), and hasSource compares against those names.
     */
    private static final String ARG_SOURCES = "sources";
    /**
     * Holds the raw value of the query's "type" parameter; when it is absent, every suggestion
     * type is allowed.
     */
    private static final String ARG_ONLY_TYPE = "only_type";
    /**
     * Caps the recent-search rows. An empty query matches every entry, since contains("") is true,
     * so the initial list shows up to five of them.
     */
    private static final int MAX_RECENT = 5;
    /**
     * Latitude takes up to two integer digits and longitude up to three, each with an optional
     * sign and decimals, separated by a comma, semicolon or whitespace: "47.5, 11.2" gives 47.5
     * and 11.2. The degree range is checked later, because "95, 10" also matches.
     */
    private static final Pattern COORDINATES = Pattern.compile("^\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,;\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$");

    /**
     * Gets one callback per suggestion kind, plus onSearchFinished after every rebuild.
     */
    public interface Listener {
        void onCoordinateSuggested(SuggestFragment fragment, CoordinateSuggestion suggestion);

        void onSearchFinished(SuggestFragment fragment, boolean performedSearch);

        void onOoiSuggested(SuggestFragment fragment, OoiSuggestion suggestion);

        void onLocationSuggested(SuggestFragment fragment, LocationSuggestion suggestion);

        void onSearchSuggested(SuggestFragment fragment, SearchSuggestion suggestion);

        void onEnterCoordinates(SuggestFragment fragment, EnterCoordinatesSuggestion suggestion);
    }

    /**
     * Index-aligned with the adapter rows; the click handler looks up the tapped position here.
     */
    private final List<Suggestion> suggestions = new ArrayList<>();
    /**
     * The trimmed text of the latest update, used to drop service answers for older text.
     */
    private String currentQuery = "";
    /**
     * Null until onCreateView. Updates before that only fill suggestions, and the rows appear on
     * the next showSuggestions.
     */
    private ArrayAdapter<String> adapter;

    public static SuggestFragment newInstance(List<SuggestSources.Source> sources, @Nullable SuggestQuery query) {
        SuggestFragment fragment = new SuggestFragment();
        fragment.setArguments(arguments(sources, query));
        return fragment;
    }

    protected static Bundle arguments(List<SuggestSources.Source> sources, @Nullable SuggestQuery query) {
        Bundle args = new Bundle();
        ArrayList<String> names = new ArrayList<>();
        for (SuggestSources.Source source : sources) names.add(source.name());
        args.putStringArrayList(ARG_SOURCES, names);
        if (query != null) args.putString(ARG_ONLY_TYPE, query.getParameters().get("type"));
        return args;
    }

    /** The suggest service's query: the only type when one is set, else content suggestions. */
    private SuggestQuery apiQuery() {
        // Unknown raw types fall back to OOI in typeOf.
        String only = requireArguments().getString(ARG_ONLY_TYPE);
        return SuggestQuery.builder().type(only != null ? typeOf(only) : Suggestion.Type.OOI).build();
    }

    private static Suggestion.Type typeOf(String rawValue) {
        for (Suggestion.Type type : Suggestion.Type.values()) if (type.mRawValue.equals(rawValue)) return type;
        return Suggestion.Type.OOI;
    }

    private boolean hasSource(SuggestSources.Source source) {
        // Without a stored list, no source is enabled.
        List<String> names = requireArguments().getStringArrayList(ARG_SOURCES);
        return names != null && names.contains(source.name());
    }

    private boolean allows(Suggestion.Type type) {
        String only = requireArguments().getString(ARG_ONLY_TYPE);
        return only == null || only.equals(type.mRawValue);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // Relies on suggestions and the adapter rows sharing the same order.
        list.setOnItemClickListener((parent, view, position, id) -> onSuggestionSelected(suggestions.get(position)));
        return list;
    }

    /** The suggestions shown before anything is typed. */
    public void showInitialSuggestions() {
        // With empty text only the "Enter coordinates" row and up to five recent searches can
        // appear; the direct text and the service need text.
        updateQuery("", null);
    }

    /** Rebuilds the list for the typed text; the area chip limits nothing offline. */
    public void updateQuery(String text, @Nullable SearchAreaChip chip) {
        // Null becomes "", and surrounding spaces are trimmed before any matching.
        String query = text != null ? text.trim() : "";
        // Set before the request starts, so the callback's comparison sees this text.
        currentQuery = query;
        suggestions.clear();
        // Added first, so it sits at index 0, which onApiSuggestions relies on when inserting.
        if (hasSource(SuggestSources.Source.DIRECT_TEXT) && !query.isEmpty() && allows(Suggestion.Type.SEARCH))
            suggestions.add(SearchSuggestion.builder().type(Suggestion.Type.SEARCH).title(query).build());
        // The captured query travels with the callback so a late answer can be recognised as
        // stale.
        if (hasSource(SuggestSources.Source.API) && !query.isEmpty() && getContext() != null)
            new OAX(requireContext()).search().suggest(query, apiQuery()).async(found -> onApiSuggestions(query, found));
        if (hasSource(SuggestSources.Source.COORDINATE_PICKER)) {
            Matcher m = COORDINATES.matcher(query);
            if (m.matches() && allows(Suggestion.Type.COORDINATE)) {
                double lat = Double.parseDouble(m.group(1));
                double lon = Double.parseDouble(m.group(2));
                // Drops regex matches outside real degrees: "95, 10" passes the pattern but 95
                // exceeds 90.
                if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180)
                    suggestions.add(CoordinateSuggestion.builder().type(Suggestion.Type.COORDINATE).title(query)
                            .point(ApiLocation.builder().latitude(lat).longitude(lon).build()).build());
            }
            // Offered whenever the source is enabled, whether or not the text looks like
            // coordinates.
            if (allows(Suggestion.Type.ENTER_COORDINATES))
                suggestions.add(EnterCoordinatesSuggestion.builder().type(Suggestion.Type.ENTER_COORDINATES)
                        .title("Enter coordinates").build());
        }
        if (hasSource(SuggestSources.Source.RECENT) && allows(Suggestion.Type.SEARCH)) {
            int added = 0;
            String lower = query.toLowerCase(Locale.ROOT);
            for (String entry : SearchHistory.getInstance(requireContext()).getEntries()) {
                if (added == MAX_RECENT) break;
                // Skips an entry equal to the text, ignoring case, because the direct text already
                // shows it; otherwise it keeps case-insensitive substring matches.
                if (entry.equalsIgnoreCase(query) || !entry.toLowerCase(Locale.ROOT).contains(lower)) continue;
                suggestions.add(SearchSuggestion.builder().type(Suggestion.Type.SEARCH).title(entry).build());
                added++;
            }
        }
        showSuggestions();
        // Reports a performed search only for non-empty text.
        onSuggestionsUpdated(!query.isEmpty());
    }

    /** Adds the service's suggestions after the typed text, unless the text changed meanwhile. */
    private void onApiSuggestions(String query, @Nullable List<Suggestion> found) {
        // Ignores empty answers and answers for text that has since changed.
        if (found == null || found.isEmpty() || !query.equals(currentQuery)) return;
        int at = 0;
        // Steps past the leading direct-text row so service results go right after it, ahead of
        // coordinates and recent searches. For [SEARCH "bern", ENTER_COORDINATES], at ends at 1.
        while (at < suggestions.size() && suggestions.get(at) instanceof SearchSuggestion
                && query.equals(suggestions.get(at).getTitle())) at++;
        suggestions.addAll(at, found);
        showSuggestions();
    }

    private void showSuggestions() {
        if (adapter != null) {
            // Replaces every row with the titles in the current order.
            adapter.clear();
            for (Suggestion s : suggestions) adapter.add(s.getTitle());
        }
    }

    protected void onSuggestionsUpdated(boolean performedSearch) {
        Listener listener = listener();
        if (listener != null) listener.onSearchFinished(this, performedSearch);
    }

    protected void onSuggestionSelected(Suggestion suggestion) {
        Listener listener = listener();
        if (listener == null) return;
        // The first matching instanceof decides the callback; a suggestion of none of these kinds
        // is ignored.
        if (suggestion instanceof CoordinateSuggestion) listener.onCoordinateSuggested(this, (CoordinateSuggestion) suggestion);
        else if (suggestion instanceof EnterCoordinatesSuggestion) listener.onEnterCoordinates(this, (EnterCoordinatesSuggestion) suggestion);
        else if (suggestion instanceof OoiSuggestion) listener.onOoiSuggested(this, (OoiSuggestion) suggestion);
        else if (suggestion instanceof LocationSuggestion) listener.onLocationSuggested(this, (LocationSuggestion) suggestion);
        else if (suggestion instanceof SearchSuggestion) listener.onSearchSuggested(this, (SearchSuggestion) suggestion);
    }

    @Nullable
    private Listener listener() {
        // A parent fragment that implements Listener takes precedence over the activity.
        if (getParentFragment() instanceof Listener) return (Listener) getParentFragment();
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }
}
