/*
 * Binds snippet view holders to hand-built rows and to the adapter's own row layout, then reads
 * back texts and visibility. Snippets are parsed through the shared mapper from JSON written with
 * single quotes. The default locale is set to the UK before every test and restored after, so
 * numbers and prices format the same on any machine, e.g. 1234 as 1,234 and 12.9 euros as €12.90.
 * texts walks the whole row, so it also finds views that a holder adds itself, such as labels.
 */
package app.snippet.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendelix.showcase.TestBackend;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.snippet.SnippetAdapter;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Snippet rows bound from content snippets. */
@RunWith(RobolectricTestRunner.class)
public class SnippetViewsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * The locale found before the test, put back by restoreLocale.
     */
    private Locale locale;

    @Before
    public void ukLocale() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
    }

    @After
    public void restoreLocale() {
        // @After runs even when the test fails, so a failing test does not leave the UK locale
        // behind.
        Locale.setDefault(locale);
    }

    /**
     * Only the ids given get a view, each a plain TextView with no constraints, so a row can be
     * cut down to what a test checks.
     */
    private static ConstraintLayout row(int... ids) {
        ConstraintLayout root = new ConstraintLayout(RuntimeEnvironment.getApplication());
        for (int id : ids) {
            TextView view = new TextView(root.getContext());
            view.setId(id);
            root.addView(view);
        }
        return root;
    }

    private static String text(View root, int id) {
        // The cast fails the test if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T> T parse(String json, Class<T> type) throws Exception {
        // Every single quote becomes a double quote, so the test JSON needs no escapes, but its
        // texts cannot hold an apostrophe.
        return ObjectMappers.getSharedMapper().readValue(json.replace('\'', '"'), type);
    }

    private static List<String> texts(ViewGroup group, List<String> out) {
        // Walks depth first in child order, appending to out, which is also returned.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) out.add(((TextView) child).getText().toString());
            else if (child instanceof ViewGroup) texts((ViewGroup) child, out);
        }
        return out;
    }

    @Test
    public void trackRowShowsTitleMetricsLabelAndDate() throws Exception {
        ConstraintLayout root = row(R.id.title, R.id.text_category, R.id.text_separator, R.id.text_region,
                R.id.text_duration, R.id.text_length, R.id.text_ascent, R.id.text_descent, R.id.text_date);
        TrackSnippetView view = new TrackSnippetView(root, 0);
        view.handle(parse("{'id':'t1','title':'Ridge walk','category':{'title':'Hiking'},'primaryRegion':{'title':'Carinthia'},"
                + "'metrics':{'length':12300,'duration':{'minimal':200,'moving':125},'elevation':{'ascent':1234,'descent':800}},"
                + "'times':{'startTime':'2024-06-01T08:00:00Z','timezone':'Europe/Vienna'}}", TrackSnippet.class));

        assertEquals("Ridge walk", text(root, R.id.title));
        assertEquals("Hiking", text(root, R.id.text_category));
        assertEquals(View.VISIBLE, root.findViewById(R.id.text_separator).getVisibility());
        // Both durations are given, and the moving one, 125 minutes, is shown as 2:05 h; the
        // minimal 200 minutes would read 3:20 h.
        assertEquals("2:05 h", text(root, R.id.text_duration));
        // 12300 m becomes 12.3 km, while 850 m below stays in metres.
        assertEquals("12.3 km", text(root, R.id.text_length));
        assertEquals("1,234 m", text(root, R.id.text_ascent));
        assertEquals("800 m", text(root, R.id.text_descent));
        // The date's wording is not pinned down, only that it is filled and shown.
        assertFalse(text(root, R.id.text_date).isEmpty());
        assertEquals(View.VISIBLE, root.findViewById(R.id.text_date).getVisibility());
        // The track label is looked for, in upper case, among all texts of the row.
        String track = RuntimeEnvironment.getApplication().getString(com.zendelix.navigation.R.string.track).toUpperCase(Locale.ENGLISH);
        assertTrue(texts(root, new ArrayList<>()).contains(track));
    }

    @Test
    public void trackRowWithoutMetricsRegionOrTimeShowsHyphens() throws Exception {
        ConstraintLayout root = row(R.id.title, R.id.text_category, R.id.text_separator, R.id.text_region,
                R.id.text_duration, R.id.text_length, R.id.text_ascent, R.id.text_descent, R.id.text_date);
        // The snippet has only id, title and category. Length and ascent show the hyphen text;
        // with no region the separator and region are gone, and with no times the date is hidden.
        new TrackSnippetView(root, 14).handle(parse("{'id':'t2','title':'Loop','category':{'title':'Hiking'}}", TrackSnippet.class));
        String hyphen = RuntimeEnvironment.getApplication().getString(com.zendelix.navigation.R.string.no_value_hyphen);
        assertEquals(hyphen, text(root, R.id.text_length));
        assertEquals(hyphen, text(root, R.id.text_ascent));
        assertEquals(View.GONE, root.findViewById(R.id.text_separator).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.text_region).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.text_date).getVisibility());

        // This row has only the four metric views; with just a minimal duration of 45, it reads 45
        // min.
        root = row(R.id.text_duration, R.id.text_length, R.id.text_ascent, R.id.text_descent);
        new TrackSnippetView(root, 0).handle(parse("{'id':'t3','metrics':{'length':850,'duration':{'minimal':45}}}", TrackSnippet.class));
        assertEquals("45 min", text(root, R.id.text_duration));
        assertEquals("850 m", text(root, R.id.text_length));
        // A descent absent from the metrics falls back to the hyphen as well.
        assertEquals(hyphen, text(root, R.id.text_descent));
    }

    @Test
    public void literatureRowShowsPremiumIsbnAndPrice() throws Exception {
        ConstraintLayout root = row(R.id.title, R.id.text_ISBN, R.id.text_price);
        LiteratureSnippetView view = new LiteratureSnippetView(root);
        view.handle(parse("{'id':'b1','title':'Guide','labels':['premium'],'isbn':'978-3','priceInfo':{'price':12.9,'currency':'EUR'}}",
                LiteratureSnippet.class));
        assertEquals(View.VISIBLE, root.findViewById(R.id.text_ISBN).getVisibility());
        assertEquals("€12.90", text(root, R.id.text_price));
        assertTrue(texts(root, new ArrayList<>()).contains(RuntimeEnvironment.getApplication().getString(com.zendelix.navigation.R.string.premium)));

        // Rebinding the same holder to a bare book hides ISBN and price and drops the premium
        // label, so nothing of the first book remains.
        view.handle(parse("{'id':'b2','title':'Map'}", LiteratureSnippet.class));
        assertEquals(View.GONE, root.findViewById(R.id.text_ISBN).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.text_price).getVisibility());
        assertFalse(texts(root, new ArrayList<>()).contains(RuntimeEnvironment.getApplication().getString(com.zendelix.navigation.R.string.premium)));
    }

    /** The list's own row layout has no ISBN view: a book with an ISBN is listed with its title and category. */
    @Test
    public void literatureRowOfTheListLayoutShowsTitleAndCategory() throws Exception {
        // A Kotlin lambda that returns Unit must return Unit.INSTANCE when written in Java.
        SnippetAdapter adapter = new SnippetAdapter(snippet -> Unit.INSTANCE);
        adapter.setItems(List.of(parse("{'id':'b3','title':'Guide','category':{'title':'Books'},'isbn':'978-3'}", LiteratureSnippet.class)));
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        // Measuring and laying out at exactly 1000 by 1000 makes the RecyclerView create and bind
        // its first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        // The list layout has no ISBN view, yet the row still binds title and category.
        assertEquals("Guide", text(list.getChildAt(0), R.id.title));
        assertEquals("Books", text(list.getChildAt(0), R.id.text_category));
    }

    @Test
    public void overflowingLandingPageTeaserLosesOneLineAtATimeDownToOne() throws Exception {
        ConstraintLayout root = row(R.id.title, R.id.text_teaser);
        LandingPageSnippetView view = new LandingPageSnippetView(root);
        view.handle(parse("{'id':'l1','title':'Welcome','teaserText':'A long teaser'}", LandingPageSnippet.class));
        TextView teaser = root.findViewById(R.id.text_teaser);
        // Binding sets three lines before any layout.
        assertEquals(3, teaser.getMaxLines());
        // The teaser ends at 150 inside a root that ends at 100, so it overflows.
        root.layout(0, 0, 100, 100);
        teaser.layout(0, 50, 100, 150);
        // Each refresh of an overflowing teaser drops one line: 3 to 2 here, then 2 to 1. The
        // third call leaves it at 1 and visible.
        view.refreshEllipsis();
        assertEquals(2, teaser.getMaxLines());
        view.refreshEllipsis();
        view.refreshEllipsis();
        assertEquals(1, teaser.getMaxLines());
        assertEquals(View.VISIBLE, teaser.getVisibility());
        // A null snippet is refused.
        assertFalse(view.accepts(null));
    }
}
