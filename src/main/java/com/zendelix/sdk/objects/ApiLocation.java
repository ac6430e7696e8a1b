/*
 * Holds an immutable geographic position built through its Builder, which Jackson also uses to
 * read the latitude, longitude and altitude properties. Equality and hashing go through OoiUtils
 * over all three fields. isValid checks only latitude and longitude, and distanceTo compares two
 * positions on a sphere.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A geographic position in degrees; altitude in metres, NaN when unknown.
 */
@JsonDeserialize(builder = ApiLocation.Builder.class)
public class ApiLocation implements Validatable {

    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;

    private ApiLocation(Builder builder) {
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mAltitude = builder.mAltitude;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    /**
     * Great-circle distance in metres (haversine, mean earth radius).
     */
    public double distanceTo(ApiLocation other) {
        double dLat = Math.toRadians(other.mLatitude - mLatitude);
        double dLon = Math.toRadians(other.mLongitude - mLongitude);
        // Haversine term: for a one-degree latitude step at equal longitude, a = sin²(0.008727) ≈
        // 7.615e-5, giving 2 × 6371008.8 × asin(0.008727) ≈ 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(mLatitude)) * Math.cos(Math.toRadians(other.mLatitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.min caps rounding error so asin never gets more than 1, which would give NaN for
        // near-antipodal points.
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Override
    public String toString() {
        return "ApiLocation{" + mLatitude + ", " + mLongitude + ", " + mAltitude + "}";
    }

    @Override
    public boolean isValid() {
        // Altitude is ignored; a builder given no latitude or longitude keeps 0.0, which passes
        // these range checks.
        return !Double.isNaN(mLatitude)&&!Double.isNaN(mLongitude)&&Math.abs(mLatitude)<=90&&Math.abs(mLongitude)<=180;
    }

    @Override
    public boolean equals(Object o) {
        // Fields are read as Double, whose equals treats NaN as equal to NaN, so two locations
        // with unknown altitude can still be equal.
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
     * Builder of {@link ApiLocation}.
     */
    public static final class Builder {

        private double mLatitude;
        private double mLongitude;
        private double mAltitude;

        public Builder() {
        }

        public Builder(ApiLocation source) {
            mLatitude = source.mLatitude;
            mLongitude = source.mLongitude;
            mAltitude = source.mAltitude;
        }

        @JsonProperty("latitude")
        public Builder latitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        @JsonProperty("longitude")
        public Builder longitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        @JsonProperty("altitude")
        public Builder altitude(double altitude) {
            mAltitude = altitude;
            return this;
        }

        {
            // Runs before either Builder constructor body, so a fresh builder reports unknown
            // altitude rather than 0 m; the copy constructor then overwrites it.
            mAltitude = Double.NaN;
        }

        public ApiLocation build() {
            return new ApiLocation(this);
        }
    }
}
