package com.zendelix.sdk.objects.geojson;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@link GeoJson} objects.
 */
public final class GeoJsonUtils {

    private GeoJsonUtils() {
    }

    /**
     * Merges features, geometries and feature collections into one feature collection: the
     * features of a collection are taken over one by one, a bare geometry becomes a feature.
     */
    public static GeoJson merge(List<GeoJson> items) {
        List<GeoJson> features = new ArrayList<>();
        for (GeoJson item : items) {
            if (item.getType() == GeoJson.Type.FEATURE_COLLECTION) {
                features.addAll(item.getFeatures());
            } else if (item.getType() == GeoJson.Type.FEATURE) {
                features.add(item);
            } else {
                features.add(GeoJson.builder().type(GeoJson.Type.FEATURE).geometry(item).build());
            }
        }
        return GeoJson.builder().type(GeoJson.Type.FEATURE_COLLECTION).features(features).build();
    }
}
