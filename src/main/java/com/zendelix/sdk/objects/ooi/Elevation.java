/*
 * Holds total ascent and descent in whole metres, read from JSON through the Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * Elevation figures in metres.
 */
@JsonDeserialize(builder = Elevation.Builder.class)
public class Elevation {

    /**
     * Primitive ints: a missing key gives 0, the same as a route with no climb or drop.
     */
    private final int mAscent;
    private final int mDescent;

    private Elevation(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getAscent() {
        return mAscent;
    }

    public int getDescent() {
        return mDescent;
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
     * Builder of {@link Elevation}.
     */
    public static final class Builder {

        private int mAscent;
        private int mDescent;

        public Builder() {
        }

        /**
         * Copies both values, so a derived copy can change one figure and keep the other.
         */
        public Builder(Elevation source) {
            mAscent = source.mAscent;
            mDescent = source.mDescent;
        }

        @JsonProperty("ascent")
        public Builder ascent(int ascent) {
            mAscent = ascent;
            return this;
        }

        @JsonProperty("descent")
        public Builder descent(int descent) {
            mDescent = descent;
            return this;
        }

        public Elevation build() {
            return new Elevation(this);
        }
    }
}
