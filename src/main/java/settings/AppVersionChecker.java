/*
 * Reads the installed version code, swaps it with the one saved in the app_version preferences,
 * and classifies the start: no saved code gives AppInstalledState, a different code gives
 * AppUpdatedState, and the same code gives a plain AppVersionState.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/** Compares the running version with the one stored at the last start, then stores it. */
public class AppVersionChecker {
    private final Context context;

    public AppVersionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public AppVersionState check() {
        long current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        SharedPreferences prefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
        long previous = prefs.getLong("version_code", -1L);
        // The new code is stored before the result is built, so a second call in the same run
        // reports an unchanged version. A fresh install returns AppInstalledState once, then
        // AppVersionState.
        prefs.edit().putLong("version_code", current).apply();
        // The default of -1 marks a missing entry, since a stored version code is not negative.
        if (previous < 0) return new AppInstalledState(current);
        if (previous != current) return new AppUpdatedState(current, previous);
        return new AppVersionState(current);
    }
}
