package com.zendelix.skyline;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/** Checks whether the device has what the skyline (virtual eye) view needs: camera, compass, gyroscope, GPS. */
public final class VECompatibilityCheck {
    private static final String[] FEATURES = {
            PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_SENSOR_COMPASS,
            PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_GYROSCOPE,
            PackageManager.FEATURE_LOCATION_GPS};
    private static final String[] NAMES = {"camera", "compass", "accelerometer", "gyroscope", "GPS"};

    private VECompatibilityCheck() { }

    private static List<String> missingSensors(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < FEATURES.length; i++) {
            if (!pm.hasSystemFeature(FEATURES[i])) missing.add(NAMES[i]);
        }
        return missing;
    }

    public static boolean isVirtualEyeSupported(Context context) { return missingSensors(context).isEmpty(); }

    /** The description followed by the list of missing sensors. */
    public static String getMissingSensorsMessage(Context context, String description) {
        return description + "\n\n" + String.join(", ", missingSensors(context));
    }
}
