/*
 * The Suggestion subclass Jackson creates for the type value location. It holds only the base
 * fields, and its builder presets Type.LOCATION and returns itself from self so the shared setters
 * chain.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A place (town, address) to show.
 */
@JsonDeserialize(builder = LocationSuggestion.Builder.class)
public class LocationSuggestion extends Suggestion {

    private LocationSuggestion(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link LocationSuggestion}.
     */
    public static final class Builder extends Suggestion.BaseBuilder<Builder, LocationSuggestion> {

        public Builder() {
            // The preset keeps getType consistent for instances built in code.
            type(Type.LOCATION);
        }

        public Builder(LocationSuggestion source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public LocationSuggestion build() {
            return new LocationSuggestion(this);
        }
    }
}
