/*
 * Reads the app's own PackageInfo and formats it together with the device's Build values.
 * getShortVersion finds the application by reflection; getVersionDetails uses the context it is
 * given.
 */
package settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/** Version texts for the settings' info section. */
public final class VersionInfo {
    private VersionInfo() {
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // The app's own package is installed while it runs, so the checked not-found exception
            // is rethrown unchecked.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running application, for callers that have no context at hand. */
    private static Context application() {
        try {
            // ActivityThread.currentApplication is a framework method reached by reflection; any
            // reflective failure becomes an IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** e.g. "3.2.1 (4711)". */
    public static String getShortVersion() {
        PackageInfo info = packageInfo(application());
        return info.versionName + " (" + info.getLongVersionCode() + ")";
    }

    public static String getVersionDetails(Context context) {
        PackageInfo info = packageInfo(context);
        // Five lines separated by \n, for example "Android: 14 (API 34)" for the platform release
        // and its SDK level.
        return "Version: " + info.versionName + "\nBuild: " + info.getLongVersionCode()
                + "\nPackage: " + info.packageName
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
