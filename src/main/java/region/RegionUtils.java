/*
 * The negation of ProjectBounds.contains: true only when the project has a box and the location
 * lies outside it.
 */
package region;

import android.content.Context;

import com.zendelix.sdk.objects.ApiLocation;

import project.ProjectBounds;

public final class RegionUtils {
    private RegionUtils() {
    }

    public static boolean isOutsideProjectRegion(Context context, ApiLocation location) {
        return !ProjectBounds.contains(context, location);
    }
}
