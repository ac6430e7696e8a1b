/*
 * Holds two durations in minutes, minimal and moving, as nullable Double values read from JSON
 * through the Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * Durations in minutes; moving is null when unknown.
 */
@JsonDeserialize(builder = Duration.Builder.class)
public class Duration {

    /**
     * Boxed Doubles keep null distinct from 0, and either field stays null when its JSON value is
     * absent or null. Unboxing a null getter result into a double throws NullPointerException, so
     * callers check first.
     */
    private final Double mMinimal;
    private final Double mMoving;

    private Duration(Builder builder) {
        mMinimal = builder.mMinimal;
        mMoving = builder.mMoving;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Double getMinimal() {
        return mMinimal;
    }

    public Double getMoving() {
        return mMoving;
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
     * Builder of {@link Duration}.
     */
    public static final class Builder {

        private Double mMinimal;
        private Double mMoving;

        public Builder() {
        }

        public Builder(Duration source) {
            mMinimal = source.mMinimal;
            mMoving = source.mMoving;
        }

        @JsonProperty("minimal")
        public Builder minimal(Double minimal) {
            mMinimal = minimal;
            return this;
        }

        @JsonProperty("moving")
        public Builder moving(Double moving) {
            mMoving = moving;
            return this;
        }

        public Duration build() {
            return new Duration(this);
        }
    }
}
