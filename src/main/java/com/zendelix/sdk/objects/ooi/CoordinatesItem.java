/*
 * Holds one coordinate pair as latitude and longitude doubles under the JSON keys "lat" and "lng",
 * built only through the Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * One entry of the coordinates of a detailed object.
 */
@JsonDeserialize(builder = CoordinatesItem.Builder.class)
public class CoordinatesItem {

    /**
     * Primitive doubles default to 0.0, so an entry missing either key reads as a point on the
     * equator or the prime meridian rather than failing.
     */
    private final double mLat;
    private final double mLng;

    private CoordinatesItem(Builder builder) {
        mLat = builder.mLat;
        mLng = builder.mLng;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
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
     * Builder of {@link CoordinatesItem}.
     */
    public static final class Builder {

        private double mLat;
        private double mLng;

        public Builder() {
        }

        /**
         * Copies both values, so newBuilder().lat(x).build() moves only the latitude.
         */
        public Builder(CoordinatesItem source) {
            mLat = source.mLat;
            mLng = source.mLng;
        }

        @JsonProperty("lat")
        public Builder lat(double lat) {
            mLat = lat;
            return this;
        }

        @JsonProperty("lng")
        public Builder lng(double lng) {
            mLng = lng;
            return this;
        }

        public CoordinatesItem build() {
            return new CoordinatesItem(this);
        }
    }
}
