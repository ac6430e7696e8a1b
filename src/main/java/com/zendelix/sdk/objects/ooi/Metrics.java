/*
 * Holds a route's length together with duration and elevation objects, filled from JSON through
 * Builder and rebuilt for edits by newBuilder(). Duration and elevation are passed along as
 * references; only length is a plain value.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * Length (metres), duration and elevation of a route.
 */
@JsonDeserialize(builder = Metrics.Builder.class)
public class Metrics {

    /**
     * A primitive int, so a payload without length, or with length null under Jackson's default
     * handling, yields 0. That result cannot be told apart from a real zero-length route.
     */
    private final int mLength;
    private final Duration mDuration;
    private final Elevation mElevation;

    private Metrics(Builder builder) {
        mLength = builder.mLength;
        mDuration = builder.mDuration;
        mElevation = builder.mElevation;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getLength() {
        return mLength;
    }

    public Duration getDuration() {
        return mDuration;
    }

    public Elevation getElevation() {
        return mElevation;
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
     * Builder of {@link Metrics}.
     */
    public static final class Builder {

        private int mLength;
        private Duration mDuration;
        private Elevation mElevation;

        public Builder() {
        }

        public Builder(Metrics source) {
            mLength = source.mLength;
            mDuration = source.mDuration;
            mElevation = source.mElevation;
        }

        /**
         * JSON numbers are bound to an int. Under Jackson's default coercion a fractional length
         * such as 1234.5 is truncated to 1234, and a value above 2147483647 does not fit.
         */
        @JsonProperty("length")
        public Builder length(int length) {
            mLength = length;
            return this;
        }

        @JsonProperty("duration")
        public Builder duration(Duration duration) {
            mDuration = duration;
            return this;
        }

        @JsonProperty("elevation")
        public Builder elevation(Elevation elevation) {
            mElevation = elevation;
            return this;
        }

        public Metrics build() {
            return new Metrics(this);
        }
    }
}
