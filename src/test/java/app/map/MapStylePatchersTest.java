/*
 * Tests the colour patcher that rewrites hex colour literals in style JSON, the styler that
 * switches elevation label units, and the stored choices of base map, style and overlay. Style
 * JSON is written with single quotes and parsed into an ObjectNode by the shared mapper. The map
 * list holds one pro-only map and one free map with two styles and two overlays.
 */
package app.map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendelix.showcase.TestBackend;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.units.UnitSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Map style JSON patchers and the stored map layer choices. */
@RunWith(RobolectricTestRunner.class)
public class MapStylePatchersTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    private static ObjectNode json(String text) throws Exception {
        // Single quotes become double quotes before parsing, so the JSON must not contain
        // apostrophes. The cast fails for JSON that is not an object.
        return (ObjectNode) ObjectMappers.getSharedMapper().readTree(text.replace('\'', '"'));
    }

    private static String color(ObjectNode style, int layer) {
        return style.path("layers").get(layer).path("paint").path("c").asText();
    }

    @Test
    public void colorPatcherAdjustsColoursButKeepsRefLabelLayersInPlace() throws Exception {
        ObjectNode style = json("{'layers':[{'id':'water','paint':{'c':'#336699'}},"
                + "{'id':'primary_ref_label','paint':{'c':'#336699'}},{'id':'road','paint':{'c':'#abc'}},"
                + "{'id':'long','paint':{'c':'#aabbcc'}},{'id':'word','paint':{'c':'#zzzzzz'}}],"
                + "'a':'#abc','b':'#abc','c':'#abc','z':'#336699'}");
        // The literal #336699 appears in a plain layer, a ref label layer and the top-level key z,
        // so the test can compare which copies change.
        ObjectNode patched = MapStyleColorPatcher.sanitizeStyle(style);

        assertEquals("primary_ref_label", patched.path("layers").get(1).path("id").asText());
        // The layer whose id is primary_ref_label keeps both its colour and its place in the
        // array.
        assertEquals("#336699", color(patched, 1));
        assertNotEquals("#336699", color(patched, 0));
        assertTrue(color(patched, 0).matches("#[0-9A-Fa-f]{6}"));
        // "#abc" is the short form of "#aabbcc": both get the same colour.
        assertEquals(color(patched, 3), color(patched, 2));
        // A value shaped like a colour but not hex is left unchanged.
        assertEquals("#zzzzzz", color(patched, 4));
        // No layer is added or removed.
        assertEquals(5, patched.path("layers").size());
        // Expanded short literals make the JSON longer: the last literal is still adjusted.
        assertEquals(color(patched, 0), patched.path("z").asText());
    }

    @Test
    public void elevationLabelsGetFeetOnlyForImperial() throws Exception {
        String text = "{'layers':[{'layout':{'text-field':'{ele_m} m'}},{'layout':{'text-field':'{ele}'}},{'id':'x'}]}";
        ObjectNode imperial = json(text);
        ElevationUnitStyler.applyUnitSystem(imperial, UnitSystem.IMPERIAL);
        // Under imperial, the metre field becomes {ele_ft} ft, while the bare {ele} field gains an
        // m suffix.
        assertEquals("{ele_ft} ft", imperial.path("layers").get(0).path("layout").path("text-field").asText());
        assertEquals("{ele} m", imperial.path("layers").get(1).path("layout").path("text-field").asText());

        ObjectNode metric = json(text);
        ElevationUnitStyler.applyUnitSystem(metric, UnitSystem.METRIC);
        // Under metric, the style stays equal to a fresh parse of the same text.
        assertEquals(json(text), metric);
    }

    private static MapDownloadTask maps(boolean pro) throws Exception {
        // pro carries a proFeature. oac is preselected, with winter as its preselected style.
        // hiking is offered in summer and winter and is on by default in winter. hillshading is
        // offered in winter only.
        List<BaseMap> list = ObjectMappers.getSharedMapper().readValue(("[{'name':'pro','proFeature':'p','styles':[{'styleName':'summer'}]},"
                + "{'name':'oac','preselected':true,'styles':[{'styleName':'summer'},{'styleName':'winter','preselected':true}],"
                + "'overlays':[{'overlayName':'hiking','activity':true,'mapStyles':['summer','winter'],'defaultActiveStyles':['winter']},"
                + "{'overlayName':'hillshading','mapStyles':['winter']}]}]").replace('\'', '"'), new TypeReference<List<BaseMap>>() { });
        // The flag says whether the user has pro access, which decides whether the pro map can be
        // resolved.
        return new MapDownloadTask(list, pro);
    }

    private static List<String> names(List<BaseMapOverlay> overlays) {
        List<String> out = new ArrayList<>();
        for (BaseMapOverlay o : overlays) out.add(o.getOverlayName().mRawValue);
        return out;
    }

    @Test
    public void layerPreferencesFallBackFromLockedChoicesAndStoreOverlays() throws Exception {
        MapLayerPreferences prefs = MapLayerPreferences.create(RuntimeEnvironment.getApplication());
        MapDownloadTask free = maps(false);
        // With pro access the pro map can be selected, and the stored choice resolves back to it.
        assertTrue(prefs.selectBaseMap(maps(true), "pro", BaseMapStyle.Name.SUMMER));
        assertEquals("pro", prefs.resolveBaseMap(maps(true)).getName());
        // The saved map is pro-only: a free user gets the preselected map and its preselected style.
        assertEquals("oac", prefs.resolveBaseMap(free).getName());
        assertEquals(BaseMapStyle.Name.WINTER, prefs.resolveBaseMapStyle(free).getStyleName());
        // An unknown map name, or a style the map does not offer, is refused and leaves the stored
        // choice as it was.
        assertFalse(prefs.selectBaseMap(free, "nope", null));
        assertFalse(prefs.selectBaseMap(free, "oac", BaseMapStyle.Name.HYBRID));
        assertEquals("oac", prefs.resolveBaseMap(free).getName());

        prefs.clearSelections();
        BaseMap oac = free.findBaseMap("oac");
        // With nothing stored, the active overlays are the defaults of the resolved winter style,
        // which is only hiking.
        assertEquals(List.of("hiking"), names(prefs.getActiveOverlays(free, oac, prefs.resolveBaseMapStyle(free))));
        assertTrue(prefs.setOverlayEnabled(free, BaseMapOverlay.Name.HILLSHADING, true));
        assertTrue(prefs.setOverlayEnabled(free, BaseMapOverlay.Name.HIKING, false));
        assertEquals(List.of("hillshading"), names(prefs.getActiveOverlays(free, oac, prefs.resolveBaseMapStyle(free))));
        // SLOPES is not an overlay of any listed map, so it cannot be switched on.
        assertFalse(prefs.setOverlayEnabled(free, BaseMapOverlay.Name.SLOPES, true));
        // Back in summer, hillshading is not offered: it cannot be switched on there.
        assertTrue(prefs.selectBaseMap(free, "oac", BaseMapStyle.Name.SUMMER));
        assertFalse(prefs.setOverlayEnabled(free, BaseMapOverlay.Name.HILLSHADING, true));
        // With no maps at all there is nothing to resolve, and null comes back.
        assertNull(prefs.resolveBaseMap(new MapDownloadTask(new ArrayList<>(), false)));
    }
}
