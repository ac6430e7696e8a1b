/*
 * Immutable facility snippet that adds a location number and a location label to the shared Ooi
 * fields. Instances come only from its Builder, which code fills or Jackson fills through the JSON
 * keys on the setters before calling build(). newBuilder() copies an instance back into a builder
 * for edits, and apply() hands the snippet to the visitor's FacilitySnippet handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The snippet of a facility (signposts, benches, ...).
 */
@JsonDeserialize(builder = FacilitySnippet.Builder.class)
public class FacilitySnippet extends Ooi {

    private final String mLocationNumber;
    private final String mLocationLabel;

    private FacilitySnippet(Builder builder) {
        super(builder);
        mLocationNumber = builder.mLocationNumber;
        mLocationLabel = builder.mLocationLabel;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLocationNumber() {
        return mLocationNumber;
    }

    public String getLocationLabel() {
        return mLocationLabel;
    }

    /**
     * Overridden so that this has the static type FacilitySnippet and overload resolution picks
     * handle(FacilitySnippet); the inherited Ooi.apply would reach only handle(OoiSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link FacilitySnippet}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, FacilitySnippet> {

        private String mLocationNumber;
        private String mLocationLabel;

        /**
         * Presets the type, so a built or deserialized facility carries FACILITY even without a
         * type key; a JSON type key still overrides it through type().
         */
        public Builder() {
            type(OoiType.FACILITY);
        }

        public Builder(FacilitySnippet source) {
            super(source);
            mLocationNumber = source.mLocationNumber;
            mLocationLabel = source.mLocationLabel;
        }

        @JsonProperty("locationNumber")
        public Builder locationNumber(String locationNumber) {
            mLocationNumber = locationNumber;
            return this;
        }

        @JsonProperty("locationLabel")
        public Builder locationLabel(String locationLabel) {
            mLocationLabel = locationLabel;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public FacilitySnippet build() {
            return new FacilitySnippet(this);
        }
    }
}
