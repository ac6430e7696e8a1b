package com.zendelix.showcase.screens;

import androidx.fragment.app.Fragment;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.BaseModuleFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity and opens module screens through its own navigation, as the app does. */
public final class ModuleHost {
    private ModuleHost() {
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static <F extends BaseModuleFragment> F open(MainActivity activity, F fragment) {
        activity.openFragment(fragment, null);
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /** Runs the main looper until the condition holds (SDK requests answer from a worker thread). */
    public static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static <F extends Fragment> F child(Fragment parent, Class<F> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }
}
