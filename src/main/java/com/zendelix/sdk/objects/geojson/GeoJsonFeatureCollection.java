/*
 * Holds a GeoJSON feature collection as a type tag and a list of GeoJson features, set once from
 * the nested Builder, which Jackson also uses when reading JSON. The Builder starts with its type
 * set to FEATURE_COLLECTION, so collections made in code or read without a "type" key carry that
 * tag. joinedCoordinates walks the features to produce one flat position list. newBuilder gives a
 * preloaded Builder for deriving a changed copy.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON feature collection.
 */
@JsonDeserialize(builder = GeoJsonFeatureCollection.Builder.class)
public class GeoJsonFeatureCollection {

    private final GeoJson.Type mType;
    private final List<GeoJson> mFeatures;

    private GeoJsonFeatureCollection(Builder builder) {
        mType = builder.mType;
        mFeatures = CollectionUtils.safeCopy(builder.mFeatures);
    }

    public static Builder builder() {
        return new Builder();
    }

    public GeoJson.Type getType() {
        return mType;
    }

    public List<GeoJson> getFeatures() {
        return mFeatures;
    }

    /**
     * All positions of all features in order.
     */
    public List<ApiLocation> joinedCoordinates() {
        List<ApiLocation> result = new ArrayList<>();
        // Positions keep feature order and then each feature's own order: features with 3 and 2
        // positions give 5 entries, the first 3 from the first feature.
        for (GeoJson feature : mFeatures) {
            result.addAll(feature.joinedCoordinates());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        return OoiUtils.fieldsHash(this);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link GeoJsonFeatureCollection}.
     */
    public static final class Builder {

        private GeoJson.Type mType;
        private List<GeoJson> mFeatures;

        public Builder() {
        }

        public Builder(GeoJsonFeatureCollection source) {
            mType = source.mType;
            mFeatures = CollectionUtils.safeCopy(source.mFeatures);
        }

        @JsonProperty("type")
        public Builder type(GeoJson.Type type) {
            mType = type;
            return this;
        }

        @JsonProperty("features")
        public Builder features(List<GeoJson> features) {
            mFeatures = features;
            return this;
        }

        {
            // This instance initializer runs before each Builder constructor body. The no-argument
            // Builder therefore defaults to FEATURE_COLLECTION, while Builder(source) then
            // overwrites the type with the source's; a later type(null) clears it.
            mType = GeoJson.Type.FEATURE_COLLECTION;
        }

        public GeoJsonFeatureCollection build() {
            return new GeoJsonFeatureCollection(this);
        }
    }
}
