/*
 * Says whether a location lies inside the project's region, as ProjectBounds decides; without a
 * project box the answer is always true.
 */
package region;

import android.content.Context;

import com.zendelix.sdk.objects.ApiLocation;

import project.ProjectBounds;

public final class RegionChecker {
    private RegionChecker() {
    }

    public static boolean isInProjectRegion(Context context, ApiLocation location) {
        return ProjectBounds.contains(context, location);
    }
}
