package utils;

import android.content.Context;
import android.os.Build;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** Huawei (and Honor) devices stop background tracking unless the user allows it. */
    public static boolean isHuawei(Context context) {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
