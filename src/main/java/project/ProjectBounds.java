/*
 * Tests a location against the project's bounding box, which comes from the application's bounds
 * provider. A missing provider or missing box counts as containing every location.
 */
package project;

import android.content.Context;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.showcase.OAApplication;

/** The project's region as a bounding box; a project without one covers everywhere. */
public final class ProjectBounds {
    private ProjectBounds() {
    }

    public static boolean contains(Context context, ApiLocation location) {
        OAApplication.BoundsProvider provider = OAApplication.boundsProvider(context);
        BoundingBox box = provider != null ? provider.getBoundingBox() : null;
        // Without a box the project has no region, so no location lies outside it.
        if (box == null) return true;
        ApiLocation sw = box.getSouthWest();
        ApiLocation ne = box.getNorthEast();
        // Inclusive on all four edges: with a south-west corner of 47.0/10.0 and a north-east
        // corner of 48.0/11.0, the point 48.0/10.5 is inside.
        return location.getLatitude() >= sw.getLatitude() && location.getLatitude() <= ne.getLatitude()
                && location.getLongitude() >= sw.getLongitude() && location.getLongitude() <= ne.getLongitude();
    }
}
