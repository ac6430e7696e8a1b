/*
 * Static lookups of the device's last known position. Both methods hand the context to
 * LocationUtils.lastKnownLocation and return its result unchanged, which may be null.
 */
package gd;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;

import location.LocationUtils;

/** The device's last known position (null without permission or fix). */
public final class LocationHelper {
    private LocationHelper() {
    }

    @Nullable
    public static Location lastKnownLocation(@Nullable Context context) {
        return LocationUtils.lastKnownLocation(context);
    }

    @Nullable
    public static Location getLastKnownLocation(@Nullable Context context) {
        return LocationUtils.lastKnownLocation(context);
    }
}
