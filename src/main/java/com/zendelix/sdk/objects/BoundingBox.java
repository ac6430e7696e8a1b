/*
 * Models a latitude/longitude rectangle by its south-west and north-east ApiLocation corners, read
 * by Jackson through the Builder. The Builder can also derive the corners from a point list and
 * then widen them by a distance. For that, points or southWest/northEast must run before padding,
 * which does nothing while either corner is null. getCenter and intersects return null or false
 * for boxes that fail isValid.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * An area between a south-west and a north-east corner.
 */
@JsonDeserialize(builder = BoundingBox.Builder.class)
public class BoundingBox implements Validatable {

    private final ApiLocation mSouthWest;
    private final ApiLocation mNorthEast;

    private BoundingBox(Builder builder) {
        mSouthWest = builder.mSouthWest;
        mNorthEast = builder.mNorthEast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ApiLocation getSouthWest() {
        return mSouthWest;
    }

    public ApiLocation getNorthEast() {
        return mNorthEast;
    }

    /**
     * The middle of the box, or null for an invalid box.
     */
    @JsonIgnore
    public ApiLocation getCenter() {
        if (!isValid()) {
            return null;
        }
        // Plain averages: corners (47, 10) and (48, 12) give (47.5, 11), with altitude left NaN by
        // the builder.
        return ApiLocation.builder()
                .latitude((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2)
                .longitude((mSouthWest.getLongitude() + mNorthEast.getLongitude()) / 2)
                .build();
    }

    /**
     * True when both boxes are valid and share at least one point.
     */
    public boolean intersects(BoundingBox other) {
        // Comparisons are inclusive, so boxes that only share an edge, such as latitudes 47–48 and
        // 48–49, count as intersecting.
        return other != null && isValid() && other.isValid()
                && mSouthWest.getLatitude() <= other.mNorthEast.getLatitude()
                && other.mSouthWest.getLatitude() <= mNorthEast.getLatitude()
                && mSouthWest.getLongitude() <= other.mNorthEast.getLongitude()
                && other.mSouthWest.getLongitude() <= mNorthEast.getLongitude();
    }

    @Override
    public boolean isValid() {
        // Only corner presence and each corner's own ranges are checked; a south-west corner lying
        // north of the north-east one still passes.
        return mSouthWest!=null&&mNorthEast!=null&&mSouthWest.isValid()&&mNorthEast.isValid();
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
     * Builder of {@link BoundingBox}.
     */
    public static final class Builder {

        private ApiLocation mSouthWest;
        private ApiLocation mNorthEast;

        public Builder() {
        }

        public Builder(BoundingBox source) {
            mSouthWest = source.mSouthWest;
            mNorthEast = source.mNorthEast;
        }

        @JsonProperty("southWest")
        public Builder southWest(ApiLocation southWest) {
            mSouthWest = southWest;
            return this;
        }

        @JsonProperty("northEast")
        public Builder northEast(ApiLocation northEast) {
            mNorthEast = northEast;
            return this;
        }

        /**
         * Sets the corners to the smallest box around the given points; null points are skipped.
         */
        public Builder points(List<ApiLocation> points) {
            // Extremes start inverted so the first non-null point sets all four; points (47, 11)
            // and (48, 10) give south-west (47, 10) and north-east (48, 11).
            double south = 90, west = 180, north = -90, east = -180;
            boolean any = false;
            // A null list throws NullPointerException here.
            for (ApiLocation point : points) {
                if (point != null) {
                    any = true;
                    south = Math.min(south, point.getLatitude());
                    north = Math.max(north, point.getLatitude());
                    west = Math.min(west, point.getLongitude());
                    east = Math.max(east, point.getLongitude());
                }
            }
            // An empty or all-null list leaves both corners null, so the built box is invalid and
            // any earlier corners are dropped.
            mSouthWest = any ? ApiLocation.builder().latitude(south).longitude(west).build() : null;
            mNorthEast = any ? ApiLocation.builder().latitude(north).longitude(east).build() : null;
            return this;
        }

        /**
         * Widens the current corners by the given distance in metres on every side.
         */
        public Builder padding(double metres) {
            if (mSouthWest != null && mNorthEast != null) {
                // Metres to degrees of latitude on the mean-radius sphere: 1000 m gives 1000 /
                // 6371008.8 rad ≈ 0.008993°.
                double dLat = Math.toDegrees(metres / 6371008.8);
                double midLat = Math.toRadians((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2);
                // A degree of longitude shrinks with cos(latitude), so at a middle latitude of 60°
                // the same 1000 m becomes ≈ 0.017986°; the 1e-6 floor avoids dividing by zero at
                // the poles.
                double dLon = dLat / Math.max(Math.cos(midLat), 1e-6);
                // Results are clamped to ±90 and ±180, and the new corners drop any altitude back
                // to NaN.
                mSouthWest = ApiLocation.builder().latitude(Math.max(-90, mSouthWest.getLatitude() - dLat)).longitude(Math.max(-180, mSouthWest.getLongitude() - dLon)).build();
                mNorthEast = ApiLocation.builder().latitude(Math.min(90, mNorthEast.getLatitude() + dLat)).longitude(Math.min(180, mNorthEast.getLongitude() + dLon)).build();
            }
            return this;
        }

        public BoundingBox build() {
            return new BoundingBox(this);
        }
    }
}
