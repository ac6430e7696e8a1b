package com.zendelix.showcase.screens;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendelix.sdk.OAX;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.BaseModuleFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity and opens module screens through its own navigation, as the app does. */
public final class ModuleHost {
    private static final List<ComponentController<?, ?>> started = new ArrayList<>();

    private ModuleHost() {
    }

    public static MainActivity start() {
        MainActivity activity = track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Keeps an activity or service that a test started, so that [finish] ends it. */
    public static <C extends ComponentController<?, ?>> C track(C controller) {
        started.add(controller);
        return controller;
    }

    /**
     * Ends what the test started: its activities and services destroyed, the background work they left settled, and
     * a session it signed in ended as the app's sign-out ends it (the SDK's statics outlive the test's application).
     */
    public static void finish() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ComponentController<?, ?> controller = started.get(i);
            if (controller instanceof ActivityController) ((ActivityController<?>) controller).close();
            else ((ServiceController<?>) controller).destroy();
        }
        started.clear();
        settle();
        Application app = RuntimeEnvironment.getApplication();
        new OAX(app).communityX().user().logout().sync();
        RepositoryManager.instance(app).logoutUser().sync();
        RepositoryManager.instance(app).getUserProfile().refresh().sync();
        settle();
    }

    /** Waits until the SDK's requests, the sync runs and the report queue have nothing left to do. */
    public static void settle() {
        RepositoryManager manager = RepositoryManager.instance(RuntimeEnvironment.getApplication());
        ThreadPoolExecutor requests = (ThreadPoolExecutor) field(BaseRequest.class, null, "EXECUTOR");
        ExecutorService syncs = (ExecutorService) field(manager.getSyncManager().getClass(), manager.getSyncManager(), "executor");
        QueueManager queues = QueueManager.Companion.getInstance(RuntimeEnvironment.getApplication());
        ExecutorService reports = (ExecutorService) field(QueueManager.class, queues, "executor");
        for (int quiet = 0; quiet < 2; ) {
            ShadowLooper.idleMainLooper();
            boolean idle = requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
            try {
                syncs.submit(() -> { }).get(30, TimeUnit.SECONDS);
                reports.submit(() -> { }).get(30, TimeUnit.SECONDS);
                if (!idle) Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            quiet = idle ? quiet + 1 : 0;
        }
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pulls to refresh, as a user does: the spinner shows and the layout's listener runs. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) {
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, swipe, "mListener")).onRefresh();
        ShadowLooper.idleMainLooper();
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
