/*
 * Immutable location entry built on OtherSnippetData that adds one flag marking whether the
 * location is the user's own position. The Builder presets the LOCATION type and acts as Jackson's
 * builder for the ownPosition key. newBuilder() copies an instance back for edits.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A location on the map, possibly the user's own position.
 */
@JsonDeserialize(builder = LocationSnippetData.Builder.class)
public class LocationSnippetData extends OtherSnippetData {

    private final boolean mOwnPosition;

    private LocationSnippetData(Builder builder) {
        super(builder);
        mOwnPosition = builder.mOwnPosition;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isOwnPosition() {
        return mOwnPosition;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link LocationSnippetData}.
     */
    public static final class Builder extends OtherSnippetData.BaseBuilder<Builder, LocationSnippetData> {

        /**
         * Primitive, so it stays false unless ownPosition(true) is called or the JSON sets it.
         */
        private boolean mOwnPosition;

        public Builder() {
            type(Type.LOCATION);
        }

        /**
         * Copies the inherited fields through super(source), then the flag.
         */
        public Builder(LocationSnippetData source) {
            super(source);
            mOwnPosition = source.mOwnPosition;
        }

        @JsonProperty("ownPosition")
        public Builder ownPosition(boolean ownPosition) {
            mOwnPosition = ownPosition;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public LocationSnippetData build() {
            return new LocationSnippetData(this);
        }
    }
}
