/*
 * Drives MainActivity under Robolectric, with the backend started once for the class, and checks
 * the first screen and the bottom bar. Each test gets its activity through ModuleHost, and
 * ModuleHost.finish runs after every test. After each UI step the main looper is idled, so posted
 * fragment work has run before the fragment container is read.
 */
package com.zendelix.showcase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.zendelix.showcase.screens.ModuleHost;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as its host would: the backend stand-in on this machine, then MainActivity under
 * Robolectric. Prints which module screen shows, with its visible texts and the dialogs over it
 * (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void finish() {
        // Runs after every test, whether ModuleHost.track or ModuleHost.start produced the
        // activity.
        ModuleHost.finish();
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once before any test in the class, so all three tests share one backend.
        TestBackend.start();
    }

    @Test
    public void startsWithFirstModuleAndNavigationBar() {
        // setup moves the activity through creation to a resumed, visible state before anything is
        // looked up.
        ActivityController<MainActivity> controller = ModuleHost.track(Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity activity = controller.get();
        // Runs work the start posted to the main looper, such as fragment transactions, before the
        // container is read.
        ShadowLooper.idleMainLooper();

        Fragment module = activity.getSupportFragmentManager().findFragmentById(com.zendelix.alpeadriatrail.R.id.main_fragment_container);
        BottomNavigationView bar = activity.findViewById(com.zendelix.alpeadriatrail.R.id.bottom_navigation_view);
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Module screen: " + (module == null ? "none" : module.getClass().getSimpleName()));
        System.out.println("Visible texts: " + texts);
        // Dialog windows have decor views of their own, outside the activity's, so each
        // DialogFragment child is walked separately. A child whose getDialog is null has no window
        // to read and is skipped.
        for (Fragment child : module.getChildFragmentManager().getFragments()) {
            if (child instanceof DialogFragment && ((DialogFragment) child).getDialog() != null) {
                List<String> dialogTexts = new ArrayList<>();
                collectTexts(((DialogFragment) child).getDialog().getWindow().getDecorView(), dialogTexts);
                System.out.println("Dialog " + child.getTag() + ": " + dialogTexts);
            }
        }

        assertNotNull(module);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // At start, the first menu item is the selected one.
        assertEquals(bar.getMenu().getItem(0).getItemId(), bar.getSelectedItemId());
    }

    @Test
    public void bottomBarOpensEachSectionsModule() {
        MainActivity activity = ModuleHost.start();
        BottomNavigationView bar = activity.findViewById(com.zendelix.alpeadriatrail.R.id.bottom_navigation_view);

        // Selecting an item by id runs the bar's selection handling as a tap would; the idle lets
        // the resulting fragment change commit before the check.
        bar.setSelectedItemId(com.zendelix.alpeadriatrail.R.id.nav_route_planner);
        ShadowLooper.idleMainLooper();
        assertEquals(app.ui.MapModuleFragment.class, currentModule(activity).getClass());

        bar.setSelectedItemId(com.zendelix.alpeadriatrail.R.id.nav_search);
        ShadowLooper.idleMainLooper();
        assertEquals(app.ui.MapSearchFragment.class, currentModule(activity).getClass());
        // The bar's selection follows the programmatic change.
        assertEquals(com.zendelix.alpeadriatrail.R.id.nav_search, bar.getSelectedItemId());
    }

    @Test
    public void askingForASectionLeavesTheShownModule() {
        MainActivity activity = ModuleHost.start();
        Fragment shown = currentModule(activity);

        // hasSection only answers whether the section exists: the same fragment stays in the
        // container and nothing is added to the back stack.
        assertTrue(activity.hasSection(appnavigation.NavSection.COMMUNITY));
        ShadowLooper.idleMainLooper();
        assertSame(shown, currentModule(activity));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static Fragment currentModule(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.zendelix.alpeadriatrail.R.id.main_fragment_container);
    }

    private static void collectTexts(View view, List<String> out) {
        // An invisible or gone view ends the walk for its whole subtree, and empty TextViews are
        // skipped. Texts are gathered depth-first, in the order the views are nested.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
