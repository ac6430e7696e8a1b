/*
 * Holds one immutable range entry with a colour, built either by hand through Builder or by
 * Jackson, which the class annotation points at Builder. The JSON fields min, max and color flow
 * into the builder's setters, and build() passes the builder to the private constructor.
 * newBuilder() copies the three values back into a fresh builder, so a variant can be made without
 * touching the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * One value range of an elevation profile mode; min or max may be open (null).
 */
@JsonDeserialize(builder = ElevationProfileModeConfigValue.Builder.class)
public class ElevationProfileModeConfigValue {

    /**
     * Boxed Double rather than double, so an absent bound stays null instead of silently becoming
     * 0.0.
     */
    private final Double mMin;
    private final Double mMax;
    private final String mColor;

    private ElevationProfileModeConfigValue(Builder builder) {
        mMin = builder.mMin;
        mMax = builder.mMax;
        mColor = builder.mColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Double getMin() {
        return mMin;
    }

    public Double getMax() {
        return mMax;
    }

    public String getColor() {
        return mColor;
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
     * Builder of {@link ElevationProfileModeConfigValue}.
     */
    public static final class Builder {

        private Double mMin;
        private Double mMax;
        private String mColor;

        public Builder() {
        }

        public Builder(ElevationProfileModeConfigValue source) {
            mMin = source.mMin;
            mMax = source.mMax;
            mColor = source.mColor;
        }

        /**
         * The explicit names are needed because Jackson's builder support, by default, only looks
         * for setters prefixed with "with".
         */
        @JsonProperty("min")
        public Builder min(Double min) {
            mMin = min;
            return this;
        }

        @JsonProperty("max")
        public Builder max(Double max) {
            mMax = max;
            return this;
        }

        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        public ElevationProfileModeConfigValue build() {
            return new ElevationProfileModeConfigValue(this);
        }
    }
}
