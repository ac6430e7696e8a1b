/*
 * Turns app actions into events, each made of a name and a Bundle with at most one parameter, and
 * passes them to AnalyticsSender.send. Screen, page, feature and paywall events put the lowercased
 * enum name under a fixed key, for example screen_view with screen=map. The no-argument events
 * send an empty Bundle. Timed events keep a start time in a static map between logStart and
 * logEnd, and logEnd sends the event under its own lowercased name.
 */
package com.zendelix.showcase;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the app's analytics events (name plus parameters) and hands them to
 * {@link AnalyticsSender}, which stands in for the analytics service.
 */
public final class Analytics {

    public enum Screen { AUDIO_GUIDE, DISCOVER, MAP, OFFLINE_MODE, REACHABILITY, TRACK }

    public enum Source { MENU }

    public enum Page { MY_PAGE }

    public enum Feature { SKYLINE }

    /** Timed events: logStart and logEnd report the duration between them. */
    public enum TimedEvent { OFFLINE_DOWNLOAD }

    private static final Map<TimedEvent, Long> sStarts = new HashMap<>();

    private Analytics() { }

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language; OFFLINE_MODE gives
     * offline_mode.
     */
    private static String name(Enum<?> value) { return value.name().toLowerCase(Locale.ROOT); }

    public static void track(String event) { AnalyticsSender.send(event, new Bundle()); }

    public static void track(Screen screen) { trackScreen(screen); }

    /**
     * A null value still sends the event, just with an empty Bundle.
     */
    private static void track(String event, String key, @Nullable String value) {
        Bundle params = new Bundle();
        if (value != null) params.putString(key, value);
        AnalyticsSender.send(event, params);
    }

    public static void trackScreen(Screen screen) { track("screen_view", "screen", name(screen)); }

    /** Reports a screen by name, or by the fragment's class name when no name is given. */
    public static void trackScreen(@Nullable String screenName, @Nullable Fragment fragment) {
        // An explicit name wins over the fragment, and with neither of them nothing is sent. A
        // fragment reports its simple class name, so a MapFragment gives screen=MapFragment.
        String name = screenName != null ? screenName : fragment != null ? fragment.getClass().getSimpleName() : null;
        if (name != null) track("screen_view", "screen", name);
    }

    public static void trackFragment(@Nullable String screenName, @Nullable Fragment fragment) { trackScreen(screenName, fragment); }

    public static void trackPage(Page page) { track("page_view", "page", name(page)); }

    public static void trackFeature(Feature feature) { track("feature_used", "feature", name(feature)); }

    public static void trackPaywallShown(Source source) { track("paywall_shown", "source", name(source)); }

    public static void trackPaywallClick(Source source) { track("paywall_click", "source", name(source)); }

    public static void trackAudioGuideStarted() { track("audio_guide_started"); }

    public static void trackAudioGuideStopped() { track("audio_guide_stopped"); }

    public static void trackDownloadClick() { track("download_click"); }

    public static void trackLowStorage() { track("low_storage"); }

    public static void trackNavigationStarted() { track("navigation_started"); }

    public static void trackNavigationRecalculated() { track("navigation_recalculated"); }

    public static void trackRouteLeft() { track("route_left"); }

    public static void trackRecordingStarted(@Nullable String screenInfo) { track("recording_started", "screen_info", screenInfo); }

    public static void trackRecordingStopped() { track("recording_stopped"); }

    public static void trackSearchArea(@Nullable String area) { track("search_area", "area", area); }

    public static void trackSkylineUnavailable() { track("skyline_unavailable"); }

    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes. A second
     * logStart for the same event overwrites the first start time.
     */
    public static void logStart(TimedEvent event) { sStarts.put(event, SystemClock.elapsedRealtime()); }

    public static void logEnd(TimedEvent event) {
        // Removing the start pairs each logStart with one logEnd. For example, a start at 10000
        // and an end at 13500 send offline_download with duration_ms=3500. Without a stored start,
        // the event is still sent, just with no duration.
        Long start = sStarts.remove(event);
        Bundle params = new Bundle();
        if (start != null) params.putLong("duration_ms", SystemClock.elapsedRealtime() - start);
        AnalyticsSender.send(name(event), params);
    }

    public static boolean isFirebaseActive(Application application) { return AnalyticsSender.isActive(application); }
}
