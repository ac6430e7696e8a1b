/*
 * STAND-IN: replaces the analytics service (Firebase Analytics). Events that the app builds are
 * kept in memory (the last 100) and written to the log instead of being sent anywhere.
 */
package com.zendelix.showcase;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

public final class AnalyticsSender {
    private static final Deque<String> sSent = new ArrayDeque<>();

    private AnalyticsSender() { }

    public static synchronized void send(String event, Bundle params) {
        String line = event + " " + params;
        if (sSent.size() == 100) sSent.removeFirst();
        sSent.addLast(line);
        Log.d("Analytics", line);
    }

    /** No analytics service is connected. */
    public static boolean isActive(Application application) { return false; }
}
