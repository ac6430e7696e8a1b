/*
 * Enum of device facts, each carrying a readable label. read() turns a constant into its current
 * value as text, and getAllStatistics collects every value into an EnumMap keyed by constant.
 */
package com.zendelix.sdk.api.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/** Facts about the device for support: what each is, and how to read it. */
public enum DeviceStatistic {
    APP_VERSION("App version"),
    ANDROID_VERSION("Android version"),
    DEVICE("Device"),
    LOCALE("Locale"),
    SCREEN_DENSITY("Screen density (dpi)"),
    MEMORY_CLASS("Memory class (MB)"),
    FREE_STORAGE("Free storage (MB)");

    private final String mDescription;

    DeviceStatistic(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * APP_VERSION and MEMORY_CLASS return "unknown" when their lookup fails. The other cases build
     * their text directly.
     */
    private String read(Context context) {
        switch (this) {
            case APP_VERSION:
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // For example, version name 2.3.1 with code 231 gives "2.3.1 (231)".
                    // getLongVersionCode needs API level 28.
                    return info.versionName + " (" + info.getLongVersionCode() + ")";
                } catch (PackageManager.NameNotFoundException e) {
                    return "unknown";
                }
            case ANDROID_VERSION:
                return Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
            case DEVICE:
                return Build.MANUFACTURER + " " + Build.MODEL;
            case LOCALE:
                return Locale.getDefault().toString();
            case SCREEN_DENSITY:
                return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
            case MEMORY_CLASS:
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                return manager == null ? "unknown" : String.valueOf(manager.getMemoryClass());
            // FREE_STORAGE is the only constant not named above, so it lands here. A new constant
            // without its own case would land here too.
            default:
                // Available bytes on the filesystem that holds the app's files directory, divided
                // by 1048576 with integer division, so 5.5 MB shows as 5.
                return String.valueOf(new StatFs(context.getFilesDir().getPath()).getAvailableBytes() / (1024 * 1024));
        }
    }

    /** Every statistic with its current value, in declaration order. */
    public static Map<DeviceStatistic, String> getAllStatistics(Context context) {
        // EnumMap iterates in declaration order whatever the insertion order, which gives the
        // order the method promises.
        Map<DeviceStatistic, String> result = new EnumMap<>(DeviceStatistic.class);
        for (DeviceStatistic statistic : values()) {
            result.put(statistic, statistic.read(context));
        }
        return result;
    }
}
