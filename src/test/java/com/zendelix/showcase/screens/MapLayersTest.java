/*
 * Robolectric test that starts the main activity against the shared test backend and waits for the
 * map controller's style. It checks that the shown summer base map is patched for a US locale:
 * peak labels read feet, the background colour is changed, and the primary ref label keeps its
 * colour. It then opens the layer dialog from the map's button and picks the second of its two
 * entries. Finally it waits until both the style name and the map settings name the other base
 * map. The default locale is forced to US and restored in a finally block, so later tests keep
 * their own.
 */
package com.zendelix.showcase.screens;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;
import com.zendelix.showcase.map.MapBoxFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import app.ui.MapSearchFragment;
import dh.LayerSelectionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The map's base maps come from the backend; the layer dialog switches them and the shown style is patched. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {

    @After
    public void finish() {
        // Closes the activities and services the test tracked in reverse order, settles the SDK's
        // background work and signs out, so each test starts from a signed-out, idle state.
        ModuleHost.finish();
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once before any test in the class; the base maps and their styles are read from
        // this backend.
        TestBackend.start();
    }

    /**
     * Scans the style's "layers" array for the first entry whose "id" equals the name. Throwing
     * when none matches makes a renamed layer fail with its name, instead of the missing node's
     * empty text being compared.
     */
    private static JsonNode paint(JsonNode style, String layer) {
        for (JsonNode l : style.path("layers")) if (l.path("id").asText().equals(layer)) return l;
        throw new AssertionError("no layer " + layer);
    }

    @Test
    public void layerDialogSwitchesBaseMapsAndTheShownStyleIsPatched() {
        Locale locale = Locale.getDefault();
        // Set before the activity starts, because the feet text field asserted below follows from
        // the US default locale being in place when the style is patched.
        Locale.setDefault(Locale.US);
        try {
            MainActivity activity = ModuleHost.start();
            MapSearchFragment search = (MapSearchFragment) activity.getCurrentFragment();
            // A one-element array lets the callback store the controller, since a lambda may only
            // capture effectively final locals.
            MapBoxFragment.MapController[] map = new MapBoxFragment.MapController[1];
            search.withMapController(c -> map[0] = c);
            // The style loads asynchronously; await idles the main looper up to 250 times, 20 ms
            // apart (about 5 seconds), then fails with "timed out".
            ModuleHost.await(() -> map[0] != null && map[0].getStyle() != null);
            assertEquals("oac-summer", map[0].getStyle().path("name").asText());
            // Imperial users read elevations in feet; colours are adjusted except on ref labels.
            assertEquals("{ele_ft} ft", paint(map[0].getStyle(), "peak_label").path("layout").path("text-field").asText());
            assertNotEquals("#F2EFE9", paint(map[0].getStyle(), "background").path("paint").path("background-color").asText());
            assertEquals("#333333", paint(map[0].getStyle(), "primary_ref_label").path("paint").path("text-color").asText());

            // Idling after the click commits the dialog fragment, so the lookup by tag below finds
            // it.
            activity.mapFragment.layerSelectionButton.performClick();
            ShadowLooper.idleMainLooper();
            DialogFragment layers = (DialogFragment) search.getChildFragmentManager().findFragmentByTag(LayerSelectionFragment.class.getName());
            ListView list = ((AlertDialog) layers.requireDialog()).getListView();
            assertEquals(2, list.getCount());
            // Position 1 is the second of the two entries, the base map not shown yet;
            // performItemClick runs the list's item listener as a tap would.
            list.performItemClick(list.getChildAt(1), 1, 1);
            ModuleHost.await(() -> map[0].getStyle() != null && map[0].getStyle().path("name").asText().equals("osm-summer"));
            assertEquals("osm", map[0].getMapSettings().getBaseMap().getName());
        } finally {
            // Restored even when an assertion fails, so the US default does not leak into other
            // tests in the same JVM.
            Locale.setDefault(locale);
        }
    }
}
