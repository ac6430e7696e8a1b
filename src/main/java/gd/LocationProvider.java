package gd;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;

import location.LocationUtils;

/** Supplies the last position known to the device for one-off checks. */
public final class LocationProvider {
    private LocationProvider() {
    }

    @Nullable
    public static Location getLastLocation(Context context) {
        return LocationUtils.lastKnownLocation(context);
    }
}
