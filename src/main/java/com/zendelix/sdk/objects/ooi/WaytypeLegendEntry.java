/*
 * Holds one legend title and its colour as an immutable value, read from JSON through Builder and
 * copied back for edits with newBuilder().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * One legend entry of a way type profile; color is an ARGB colour int.
 */
@JsonDeserialize(builder = WaytypeLegendEntry.Builder.class)
public class WaytypeLegendEntry {

    private final String mTitle;
    /**
     * A primitive int, so a missing colour reads as 0. In ARGB an opaque colour has its top bit
     * set and so is negative as an int: 0xFF00FF00 is -16711936, and the unsigned form 4278255360
     * does not fit in an int.
     */
    private final int mColor;

    private WaytypeLegendEntry(Builder builder) {
        mTitle = builder.mTitle;
        mColor = builder.mColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return mTitle;
    }

    public int getColor() {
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
     * Builder of {@link WaytypeLegendEntry}.
     */
    public static final class Builder {

        private String mTitle;
        private int mColor;

        public Builder() {
        }

        public Builder(WaytypeLegendEntry source) {
            mTitle = source.mTitle;
            mColor = source.mColor;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Takes the colour as a whole number; no conversion from a hex string happens here.
         */
        @JsonProperty("color")
        public Builder color(int color) {
            mColor = color;
            return this;
        }

        public WaytypeLegendEntry build() {
            return new WaytypeLegendEntry(this);
        }
    }
}
