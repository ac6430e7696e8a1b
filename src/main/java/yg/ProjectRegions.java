/*
 * Tells whether a map coordinate lies outside the project bounds. It converts the coordinate to an
 * API location and negates the bounds check.
 */
package yg;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.objects.ApiLocation;

import project.ProjectBounds;

public final class ProjectRegions {
    private ProjectRegions() {
    }

    public static boolean isOutsideProjectRegion(Context context, LatLng latLng) {
        return !ProjectBounds.contains(context, ApiLocation.builder().latitude(latLng.getLatitude()).longitude(latLng.getLongitude()).build());
    }
}
