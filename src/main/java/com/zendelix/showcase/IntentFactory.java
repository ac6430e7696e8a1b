package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

/** Creates intents to browse links, start the skyline view and return to the app. */
public final class IntentFactory {
    public static final String ACTION_SKYLINE = "com.zendelix.skyline.action.START";
    public static final String EXTRA_ANALYTICS_ENABLED = "analytics_enabled";

    private IntentFactory() { }

    /** A browser intent for the url, or null when no context or url is given. */
    @Nullable
    public static Intent browse(@Nullable Context context, @Nullable String url) {
        if (context == null || url == null || url.isEmpty()) return null;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent createSkylineIntent(Context context, boolean analyticsEnabled) {
        return new Intent(ACTION_SKYLINE).setPackage(context.getPackageName()).putExtra(EXTRA_ANALYTICS_ENABLED, analyticsEnabled);
    }

    /** Brings the app's main screen forward, whatever was on top. */
    public static Intent getUniversalIntent(Context context) {
        return new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
