/*
 * Tests how chips are built from a filter query and a JSON list of suggestions, how the chip
 * adapter shows them and reports taps in a laid-out horizontal list, and how each kind of chip
 * rewrites a filter query. A test backend is started once for the class. Helpers parse the
 * suggestion JSON and pull labels and query parameters out of the results.
 */
package app.filter.chips;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.search.SearchType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendelix.showcase.TestBackend;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.query.Query;
import hg.FilterQuery2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Chips built from filter suggestions, shown by the chip adapter, and the queries they produce. */
@RunWith(RobolectricTestRunner.class)
public class FilterChipsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Five suggestions: an active category, a difficulty with a count and a colour, a type with an
     * unknown value, an area, and a known type. Only Hiking, Easy and Huts become chips in the
     * tests below.
     */
    private static final String SUGGESTIONS = "[{'title':'Hiking','active':true,'parameters':[{'name':'category','value':'c1','type':'multiValue'}]},"
            + "{'title':'Easy','count':'12','color':'#336699','parameters':[{'name':'difficulty','value':'easy','type':'singleValue'}]},"
            + "{'title':'Odd','parameters':[{'name':'type','value':'nosuchtype'}]},"
            + "{'title':'Here','parameters':[{'name':'area','value':'1,2,3,4'}]},"
            + "{'title':'Huts','parameters':[{'name':'type','value':'hut','type':'multiValue'}]}]";

    private static List<FilterSuggestion> suggestions(String json) throws Exception {
        // Single quotes keep the JSON readable inside Java strings. They are turned into double
        // quotes before parsing, so no value may contain an apostrophe.
        return ObjectMappers.getSharedMapper().readValue(json.replace('\'', '"'), new TypeReference<List<FilterSuggestion>>() { });
    }

    private static List<String> labels(List<Chip> chips) {
        List<String> out = new ArrayList<>();
        for (Chip chip : chips) out.add(chip.getLabel());
        return out;
    }

    private static Map<String, String> params(Query query) {
        // Casts to FilterQuery2, so any other Query returned by a transform throws
        // ClassCastException.
        return ((FilterQuery2) query).getFilterQuery().getParameters();
    }

    private static RecyclerView laidOut(ChipAdapter adapter) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.zendelix.alpeadriatrail.R.style.AppTheme);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        // An exact 4000 by 200 pixel measure and layout makes the RecyclerView create and bind its
        // rows without a window. The width is enough for every chip to fit in one row.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 200);
        return list;
    }

    @Test
    public void suggestionChipsShowInAdapterAndReportClicks() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.zendelix.alpeadriatrail.R.style.AppTheme);
        FilterQueryX query = FilterQueryX.builder().set("type", "tour").set("category", "c1").build();
        // The query holds type tour and category c1, so a tours type chip leads the list and the
        // three suggestion chips also hang below it as its children.
        List<Chip> chips = ChipBuilder.buildSuggestionChips(context, null, query, suggestions(SUGGESTIONS), false);
        String tours = ChipBuilder.typeLabel(context, SearchType.TOUR);
        assertEquals(List.of(tours, "Hiking", "Easy", "Huts"), labels(chips));
        assertEquals(List.of("Hiking", "Easy", "Huts"), labels(chips.get(0).getChildren()));

        ChipAdapter adapter = new ChipAdapter(true);
        List<Chip> selected = new ArrayList<>();
        List<Chip> removed = new ArrayList<>();
        adapter.setListener(new ChipAdapter.ChipListener() {
            @Override public void onChipSelected(Chip chip) { selected.add(chip); }
            @Override public void onChipRemoved(Chip chip) { removed.add(chip); }
        });
        adapter.setChips(chips);
        RecyclerView list = laidOut(adapter);
        assertEquals(4, list.getChildCount());
        assertEquals(tours, ((TextView) list.getChildAt(0)).getText().toString());
        // The suggestion's count of 12 is added to the label in parentheses.
        assertEquals("Easy (12)", ((TextView) list.getChildAt(2)).getText().toString());

        list.getChildAt(2).performClick();
        assertEquals(List.of("Easy"), labels(selected));
        // After the tap, the selected chip reports itself as unavailable.
        assertFalse(chips.get(2).isAvailable());

        // Closing the type chip removes it and every chip that hangs below it.
        list.getChildAt(0).performClick();
        // Only the tapped chip reaches onChipRemoved, although its children leave the adapter as
        // well.
        assertEquals(List.of(tours), labels(removed));
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void chipsTransformFilterQueries() throws Exception {
        List<FilterSuggestion> s = suggestions(SUGGESTIONS);
        FilterQuery2 query = new FilterQuery2(FilterQueryX.builder().set("type", "tour").set("category", "c1").set("difficulty", "easy").build());

        // An applied type chip takes the type away, then its applied children take theirs away too.
        TypeChip type = new TypeChip(false, SearchType.TOUR, "Tours");
        type.addChildren(List.of(new FilterChip(s.get(0)), new FilterChip(s.get(1))));
        // Hiking is active in the JSON and so removes category. Easy is not active, so difficulty
        // stays.
        Map<String, String> after = params(type.transform(query));
        assertFalse(after.containsKey("type"));
        assertFalse(after.containsKey("category"));
        assertEquals("easy", after.get("difficulty"));
        // A type chip built with true sets type to tour on an empty query.
        assertEquals("tour", params(new TypeChip(true, SearchType.TOUR, "Tours").transform(new FilterQuery2(FilterQueryX.builder().build()))).get("type"));

        // A new category drops the activity filters; the value being added is kept.
        query = new FilterQuery2(FilterQueryX.builder().set("category", "c1").set("activity", "a").build());
        // addValue marks the query as adding c2, and the transformed query must still report that.
        query.addValue("c2");
        FilterSuggestion c2 = suggestions("[{'title':'Bike','parameters':[{'name':'category','value':'c2','type':'multiValue'}]}]").get(0);
        Query changed = new FilterChip(c2).transform(query);
        // The multi-value category gains c2 after c1, joined by a comma.
        assertEquals("c1,c2", params(changed).get("category"));
        assertFalse(params(changed).containsKey("activity"));
        assertTrue(changed.isAdding());
        assertEquals("c2", changed.getValue());
        // A filter chip's query string is the name=value pair of its suggestion's parameter.
        assertEquals("difficulty=easy", new FilterChip(s.get(1)).toQueryString());

        Parameter recommends = s.get(1).getParameters().get(0);
        ParameterChip parameter = new ParameterChip(true, recommends, "Easy");
        // A parameter chip built with true adds its parameter. Built with false, it removes the
        // parameter from a query that has it.
        assertEquals("easy", params(parameter.transform(new FilterQuery2(FilterQueryX.builder().build()))).get("difficulty"));
        assertFalse(params(new ParameterChip(false, recommends, "Easy").transform(new FilterQuery2(FilterQueryX.builder().set("difficulty", "easy").build()))).containsKey("difficulty"));
        // A null query gives null from transform and matches nothing, rather than throwing.
        assertNull(parameter.transform(null));
        assertFalse(parameter.matches(null));
        assertEquals("difficulty=easy", parameter.toQueryString());
        assertEquals("type=tour", type.toQueryString());
    }

    /** A row that showed the recommendation star shows none when it is bound to another chip. */
    @Test
    public void aReusedRowShowsTheStarOnlyOnTheRecommendationChip() {
        ChipAdapter adapter = new ChipAdapter(true);
        // The recommended=recommends parameter is the chip that gets a start drawable, the star.
        adapter.setChips(List.of(new ParameterChip(true, Parameter.builder().name("recommended").value("recommends").build(), "Recommended")));
        RecyclerView list = laidOut(adapter);
        TextView row = (TextView) list.getChildAt(0);
        assertNotNull(row.getCompoundDrawablesRelative()[0]);

        adapter.setChips(List.of(new TypeChip(true, SearchType.TOUR, "Tours")));
        // Measuring and laying out again rebinds the same recycled row to the new chip, which
        // assertSame checks.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 200);
        assertSame(row, list.getChildAt(0));
        // The star must be cleared when the row is rebound, not just left unset for new rows.
        assertNull(row.getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void appliedChipsSortByTheQueryParameterOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FilterQueryX query = FilterQueryX.builder().set("category", "c1").set("type", "tour").build();
        // With the last argument true, no type chip appears at all. With false, the type chip
        // comes after Hiking, since category comes before type in the query.
        List<Chip> chips = ChipBuilder.buildSuggestionChips(context, null, query, suggestions(SUGGESTIONS), true);
        assertEquals(List.of("Hiking", "Easy", "Huts"), labels(chips));
        chips = ChipBuilder.buildSuggestionChips(context, null, query, suggestions(SUGGESTIONS), false);
        assertEquals("Hiking", chips.get(0).getLabel());
        assertTrue(chips.get(1) instanceof TypeChip);
    }
}
