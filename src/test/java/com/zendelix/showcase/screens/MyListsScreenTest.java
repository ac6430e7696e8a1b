/*
 * Robolectric tests of the my-lists module screen, built with its builder and opened through
 * ModuleHost.open inside the main activity. With my lists first and starred baskets as a source,
 * the first child list exists from the start. The divider and second list are added only once the
 * first list reports a page with items. With only starred baskets, that source fills the first
 * list and nothing else is added. Pages are fed straight into onPagerDataReady instead of waiting
 * for backend data, and results are read from the module's child fragments by tag and count.
 */
package com.zendelix.showcase.screens;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.pager.PagerData;
import app.snippet.SnippetListFragment;
import app.ui.MyListsModuleFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MyListsScreenTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Only the items list matters to these tests; the other constructor arguments are held fixed
     * for every page built here.
     */
    private static PagerData<OoiSnippet> page(List<OoiSnippet> items) {
        return new PagerData<>(null, items, null, 1);
    }

    /** My lists come first; the starred lists follow, behind a divider, once the first list has items. */
    @Test
    public void myListsThenStarredListsOnceFirstHasItems() {
        MainActivity activity = ModuleHost.start();
        MyListsModuleFragment module = ModuleHost.open(activity, MyListsModuleFragment.newBuilder()
                .setMyListsAsFirstSource(true).setStarredBasketsAsDataSource(true).setShowDivider(true).build());
        FragmentManager children = module.getChildFragmentManager();
        // The module registers its first list under this tag; the null check below fails if it was
        // not added on open.
        SnippetListFragment first = (SnippetListFragment) children.findFragmentByTag("first_fragment");
        assertNotNull(first);
        // String.valueOf turns the toolbar's CharSequence title, or null, into text comparable
        // with the string resource.
        assertEquals(activity.getString(com.zendelix.navigation.R.string.lists),
                String.valueOf(((Toolbar) module.requireView().findViewById(R.id.toolbar)).getTitle()));

        // An empty first page must not add the second list.
        module.onPagerDataReady(first, page(Collections.emptyList()));
        assertNull(children.findFragmentByTag("second_fragment"));

        // The same one-item page is delivered twice, so the count of three below also shows that a
        // repeat delivery adds no second copy.
        module.onPagerDataReady(first, page(Collections.singletonList(new User.Builder().id("b1").build())));
        module.onPagerDataReady(first, page(Collections.singletonList(new User.Builder().id("b1").build())));
        assertNotNull(children.findFragmentByTag("second_fragment"));
        // first list, divider and second list
        assertEquals(3, children.getFragments().size());
    }

    /** A lone data source becomes the first list, so no second list is ever added. */
    @Test
    public void loneDataSourceBecomesFirstList() {
        MyListsModuleFragment module = ModuleHost.open(ModuleHost.start(),
                MyListsModuleFragment.newBuilder().setStarredBasketsAsDataSource(true).setShowDivider(true).build());
        FragmentManager children = module.getChildFragmentManager();
        SnippetListFragment first = (SnippetListFragment) children.findFragmentByTag("first_fragment");
        assertNotNull(first);

        // Even with items in the first list, a lone source adds no second list.
        module.onPagerDataReady(first, page(Collections.singletonList(new User.Builder().id("b1").build())));
        assertNull(children.findFragmentByTag("second_fragment"));
        // Exactly one child fragment: no divider is added either, although setShowDivider(true)
        // was set.
        assertEquals(1, children.getFragments().size());
    }
}
