/*
 * Holds a tour or track path as an ordered list of Segment values, read from JSON through its
 * Builder, and turns the whole path into one GeoJSON feature collection. asGeoJson asks each
 * Segment for its own flattened collection and concatenates the features. The resulting order
 * follows segments first, then routes within a segment, then features within a route.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The path of a tour or track as a list of segments.
 */
@JsonDeserialize(builder = TourPath.Builder.class)
public class TourPath {

    private final List<Segment> mSegments;

    private TourPath(Builder builder) {
        mSegments = CollectionUtils.safeCopy(builder.mSegments);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Segment> getSegments() {
        return mSegments;
    }

    /**
     * All features of all segments as one feature collection.
     */
    public GeoJsonFeatureCollection asGeoJson() {
        // Each segment's collection only carries features; its type tag is dropped. Segments
        // yielding 3 and 2 features give 5. With no segments to iterate, the result has no
        // features and the FEATURE_COLLECTION default type.
        List<GeoJson> features = new ArrayList<>();
        for (Segment segment : mSegments) {
            features.addAll(segment.asGeoJson().getFeatures());
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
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
     * Builder of {@link TourPath}.
     */
    public static final class Builder {

        private List<Segment> mSegments;

        public Builder() {
        }

        public Builder(TourPath source) {
            mSegments = CollectionUtils.safeCopy(source.mSegments);
        }

        @JsonProperty("segments")
        public Builder segments(List<Segment> segments) {
            mSegments = segments;
            return this;
        }

        public TourPath build() {
            return new TourPath(this);
        }
    }
}
