/*
 * Robolectric tests of the reachability screen. Each test starts the main activity through
 * ModuleHost, fakes the network state with setOnline, stores reachability as active in
 * ReachabilityPrefs, then opens ReachabilityFragment and flips its switch. After each change, a
 * fresh ReachabilityPrefs is read to see what was stored. The backend starts once for the class,
 * and ModuleHost.finish runs after every test.
 */
package com.zendelix.showcase.screens;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.TestBackend;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import app.ui.ReachabilityFragment;
import pe.ReachabilityPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReachabilityScreenTest {

    @After
    public void finish() {
        ModuleHost.finish();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Builds the capabilities from an empty instance, so offline means the active network has no
     * NET_CAPABILITY_INTERNET, not that there is no network. Online adds only that one capability.
     * The shadow ConnectivityManager then reports these capabilities for whatever getActiveNetwork
     * returns.
     */
    static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The switch shows the stored state; online, switching it is stored. The credit links its last words. */
    @Test
    public void switchShowsAndStoresReachability() {
        MainActivity activity = ModuleHost.start();
        // The network state and the stored value are both set before the fragment opens, so the
        // first assertion shows the switch's initial state and not a later update.
        setOnline(activity, true);
        new ReachabilityPrefs(activity).setActive(true);
        ReachabilityFragment fragment = ModuleHost.open(activity, ReachabilityFragment.create());

        SwitchMaterial active = fragment.requireView().findViewById(R.id.reachability_active);
        assertTrue(active.isChecked());
        active.setChecked(false);
        // Each check builds a new ReachabilityPrefs, so it reads what was stored rather than a
        // value held by one object.
        assertFalse(new ReachabilityPrefs(activity).isActive());
        active.setChecked(true);
        assertTrue(new ReachabilityPrefs(activity).isActive());

        TextView credit = fragment.requireView().findViewById(R.id.powered_by_traveltime);
        // The cast needs the credit's text to be a Spanned; plain String text would throw
        // ClassCastException here.
        Spanned text = (Spanned) credit.getText();
        String name = activity.getString(com.zendelix.navigation.R.string.traveltime);
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The link covers the text's last name-length characters (the name, once the credit string ends with it).
        assertEquals(1, spans.length);
        // For a 30-character credit ending in a 10-character name, the single span must run from
        // 20 to 30: its end equals the text length and its width equals the name length.
        assertEquals(text.length(), text.getSpanEnd(spans[0]));
        assertEquals(name.length(), text.getSpanEnd(spans[0]) - text.getSpanStart(spans[0]));
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        assertTrue(credit.getMovementMethod() instanceof android.text.method.LinkMovementMethod);
    }

    /** Offline, a change is not stored; switching on is refused with a message and the switch goes back off. */
    @Test
    public void offlineChangesAreNotStored() {
        MainActivity activity = ModuleHost.start();
        setOnline(activity, false);
        // Stored as true before opening, so a refused change shows up as the value staying true.
        new ReachabilityPrefs(activity).setActive(true);
        ReachabilityFragment fragment = ModuleHost.open(activity, ReachabilityFragment.create());
        SwitchMaterial active = fragment.requireView().findViewById(R.id.reachability_active);

        active.setChecked(false);
        // Switching off while offline leaves the stored value at true.
        assertTrue(new ReachabilityPrefs(activity).isActive());
        active.setChecked(true);
        // The switch itself is put back unchecked after the refused switch-on, and storage still
        // reads true.
        assertFalse(active.isChecked());
        assertTrue(new ReachabilityPrefs(activity).isActive());
        // The expected text comes from the navigation module's R, not the app's R.
        assertEquals(activity.getString(com.zendelix.navigation.R.string.reachability_error_general), ShadowToast.getTextOfLatestToast());
    }
}
