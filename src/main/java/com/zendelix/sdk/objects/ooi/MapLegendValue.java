/*
 * Represents one legend entry: a title plus a colour or icon and an optional numeric range, read
 * from JSON through the Builder the class annotation names. Jackson creates a Builder, calls the
 * annotated setter for each key present, then calls build(), which hands the Builder to the
 * private constructor to copy the five values. newBuilder() reverses this for edits on a copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * One entry of a map legend block.
 */
@JsonDeserialize(builder = MapLegendValue.Builder.class)
public class MapLegendValue {

    private final String mTitle;
    private final String mColor;
    private final String mIcon;
    /**
     * Both bounds are boxed, so an entry without a range keeps null. Code reading them must check
     * for null before unboxing, or it will get a NullPointerException.
     */
    private final Double mMin;
    private final Double mMax;

    private MapLegendValue(Builder builder) {
        mTitle = builder.mTitle;
        mColor = builder.mColor;
        mIcon = builder.mIcon;
        mMin = builder.mMin;
        mMax = builder.mMax;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getColor() {
        return mColor;
    }

    public String getIcon() {
        return mIcon;
    }

    public Double getMin() {
        return mMin;
    }

    public Double getMax() {
        return mMax;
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
     * Builder of {@link MapLegendValue}.
     */
    public static final class Builder {

        private String mTitle;
        private String mColor;
        private String mIcon;
        private Double mMin;
        private Double mMax;

        public Builder() {
        }

        public Builder(MapLegendValue source) {
            mTitle = source.mTitle;
            mColor = source.mColor;
            mIcon = source.mIcon;
            mMin = source.mMin;
            mMax = source.mMax;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        @JsonProperty("icon")
        public Builder icon(String icon) {
            mIcon = icon;
            return this;
        }

        /**
         * Any value, including a min greater than max, is stored as given; nothing here checks the
         * range.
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

        public MapLegendValue build() {
            return new MapLegendValue(this);
        }
    }
}
