/*
 * The Suggestion subclass Jackson picks for the type value coordinate. It adds no fields, and its
 * builder only presets Type.COORDINATE and supplies self and build for the shared fluent setters.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Coordinates typed into the search.
 */
@JsonDeserialize(builder = CoordinateSuggestion.Builder.class)
public class CoordinateSuggestion extends Suggestion {

    private CoordinateSuggestion(Builder builder) {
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
     * Builder of {@link CoordinateSuggestion}.
     */
    public static final class Builder extends Suggestion.BaseBuilder<Builder, CoordinateSuggestion> {

        public Builder() {
            // Presets the type so instances built in code match the JSON type value that selects
            // this class.
            type(Type.COORDINATE);
        }

        public Builder(CoordinateSuggestion source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public CoordinateSuggestion build() {
            return new CoordinateSuggestion(this);
        }
    }
}
