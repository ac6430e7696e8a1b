package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import modules.ModuleId;

/** Intents that open parts of this app or system settings pages. */
public final class Intents {
    public static final String ACTION_SAVE_OFFLINE = "com.zendelix.showcase.action.SAVE_OFFLINE";
    public static final String ACTION_OFFLINE_PROGRESS = "com.zendelix.showcase.action.OFFLINE_PROGRESS";
    public static final String EXTRA_MODULE_ID = "module_id";

    private Intents() { }

    private static Intent main(Context context, String action) {
        return new Intent(context, MainActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Brings the app forward with the map in save-offline mode. */
    public static Intent saveOfflineIntent(Context context) { return main(context, ACTION_SAVE_OFFLINE); }

    /** Brings the app forward showing the progress of the offline downloads. */
    public static Intent offlineProgressIntent(Context context) { return main(context, ACTION_OFFLINE_PROGRESS); }

    /** Brings the app forward on the given module (used by notifications). */
    public static Intent moduleIntent(Context context, ModuleId moduleId) {
        return main(context, Intent.ACTION_MAIN).putExtra(EXTRA_MODULE_ID, moduleId.name());
    }

    public static Intent batteryOptimizationSettings(Context context) {
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }

    public static Intent batterySaverSettings(Context context) {
        return new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
    }

}
