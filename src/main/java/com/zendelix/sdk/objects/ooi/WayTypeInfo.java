/*
 * Pairs the way type elements of a route with the legend entries that describe them, as two lists
 * read from JSON through the Builder. Both lists go through CollectionUtils.safeCopy when a
 * WayTypeInfo is built and again when newBuilder() copies one back into a builder, so the two
 * directions treat the lists alike.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The way type stretches of a route with their legend.
 */
@JsonDeserialize(builder = WayTypeInfo.Builder.class)
public class WayTypeInfo {

    private final List<Element> mElements;
    private final List<WaytypeLegendEntry> mLegend;

    private WayTypeInfo(Builder builder) {
        mElements = CollectionUtils.safeCopy(builder.mElements);
        mLegend = CollectionUtils.safeCopy(builder.mLegend);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Element> getElements() {
        return mElements;
    }

    public List<WaytypeLegendEntry> getLegend() {
        return mLegend;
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
     * Builder of {@link WayTypeInfo}.
     */
    public static final class Builder {

        /**
         * Both start null; calling build() without setting them leaves whatever safeCopy makes of
         * null.
         */
        private List<Element> mElements;
        private List<WaytypeLegendEntry> mLegend;

        public Builder() {
        }

        public Builder(WayTypeInfo source) {
            mElements = CollectionUtils.safeCopy(source.mElements);
            mLegend = CollectionUtils.safeCopy(source.mLegend);
        }

        /**
         * Until build() runs, the builder holds the caller's list itself, so changes made to it
         * before build() are seen by that build.
         */
        @JsonProperty("elements")
        public Builder elements(List<Element> elements) {
            mElements = elements;
            return this;
        }

        @JsonProperty("legend")
        public Builder legend(List<WaytypeLegendEntry> legend) {
            mLegend = legend;
            return this;
        }

        public WayTypeInfo build() {
            return new WayTypeInfo(this);
        }
    }
}
