/*
 * Models one piece of a path as an identifier, a start point, a Meta that says how the piece was
 * made, and a list of route feature collections, all read from JSON through the Builders.
 * Segment.Meta carries the input kind and the pause flag and has its own Builder. asGeoJson
 * flattens the route collections into a single collection, which TourPath concatenates across
 * segments. Values are set once in the private constructors; newBuilder on either class derives a
 * changed copy.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One segment of an edited or recorded path: its routes as GeoJSON, its start point and how it was made.
 */
@JsonDeserialize(builder = Segment.Builder.class)
public class Segment {

    private final String mId;
    private final ApiLocation mPoint;
    private final Segment.Meta mMeta;
    private final List<GeoJsonFeatureCollection> mRoutes;

    private Segment(Builder builder) {
        mId = builder.mId;
        mPoint = builder.mPoint;
        mMeta = builder.mMeta;
        mRoutes = CollectionUtils.safeCopy(builder.mRoutes);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public Segment.Meta getMeta() {
        return mMeta;
    }

    public List<GeoJsonFeatureCollection> getRoutes() {
        return mRoutes;
    }

    /**
     * All features of the routes as one feature collection.
     */
    public GeoJsonFeatureCollection asGeoJson() {
        // Features are appended route by route in list order. Routes holding 2 and 1 features give
        // a collection of 3, with the two from the first route first. Route type tags are not
        // kept; the result takes the Builder default FEATURE_COLLECTION.
        List<GeoJson> features = new ArrayList<>();
        for (GeoJsonFeatureCollection route : mRoutes) {
            features.addAll(route.getFeatures());
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }

    /**
     * How a segment was made; a pause segment joins two recorded parts.
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta {

        public enum InputType {
            @JsonProperty("routed") ROUTED("routed"),
            @JsonProperty("freehand") FREEHAND("freehand"),
            @JsonProperty("recorded") RECORDED("recorded");

            /**
             * Holds the same string as the constant's JSON name.
             */
            public final String mRawValue;

            InputType(String rawValue) {
                mRawValue = rawValue;
            }
        }

        private final InputType mInputType;
        private final boolean mPauseSegment;

        private Meta(Builder builder) {
            mInputType = builder.mInputType;
            mPauseSegment = builder.mPauseSegment;
        }

        public static Builder builder() {
            return new Builder();
        }

        public InputType getInputType() {
            return mInputType;
        }

        public boolean isPauseSegment() {
            return mPauseSegment;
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
         * Builder of {@link Meta}.
         */
        public static final class Builder {

            private InputType mInputType;
            /**
             * Starts false, so a JSON meta object without "pauseSegment" builds a non-pause Meta
             * rather than failing.
             */
            private boolean mPauseSegment;

            public Builder() {
            }

            /**
             * Copies both fields, so newBuilder().pauseSegment(true).build() changes only the flag
             * and leaves the source Meta as it was.
             */
            public Builder(Meta source) {
                mInputType = source.mInputType;
                mPauseSegment = source.mPauseSegment;
            }

            @JsonProperty("inputType")
            public Builder inputType(InputType inputType) {
                mInputType = inputType;
                return this;
            }

            @JsonProperty("pauseSegment")
            public Builder pauseSegment(boolean pauseSegment) {
                mPauseSegment = pauseSegment;
                return this;
            }

            public Meta build() {
                return new Meta(this);
            }
        }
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
     * Builder of {@link Segment}.
     */
    public static final class Builder {

        private String mId;
        private ApiLocation mPoint;
        private Segment.Meta mMeta;
        private List<GeoJsonFeatureCollection> mRoutes;

        public Builder() {
        }

        /**
         * Point and meta are shared with the source by reference. Routes pass through
         * CollectionUtils.safeCopy again, as in the Segment constructor.
         */
        public Builder(Segment source) {
            mId = source.mId;
            mPoint = source.mPoint;
            mMeta = source.mMeta;
            mRoutes = CollectionUtils.safeCopy(source.mRoutes);
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Segment.Meta meta) {
            mMeta = meta;
            return this;
        }

        @JsonProperty("routes")
        public Builder routes(List<GeoJsonFeatureCollection> routes) {
            // The given list is stored as is and reaches CollectionUtils.safeCopy only when
            // build() runs, so changes to it between routes() and build() are seen by the Segment.
            mRoutes = routes;
            return this;
        }

        public Segment build() {
            return new Segment(this);
        }
    }
}
