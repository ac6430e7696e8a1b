/*
 * The Suggestion subclass registered for the JSON type value enterCoordinates. It carries only the
 * base fields, and its builder presets Type.ENTER_COORDINATES and implements self and build so the
 * inherited setters return this concrete builder.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The entry that opens the coordinate input.
 */
@JsonDeserialize(builder = EnterCoordinatesSuggestion.Builder.class)
public class EnterCoordinatesSuggestion extends Suggestion {

    private EnterCoordinatesSuggestion(Builder builder) {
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
     * Builder of {@link EnterCoordinatesSuggestion}.
     */
    public static final class Builder extends Suggestion.BaseBuilder<Builder, EnterCoordinatesSuggestion> {

        public Builder() {
            // Without this preset, a builder() result would have a null type unless type(...) were
            // called.
            type(Type.ENTER_COORDINATES);
        }

        public Builder(EnterCoordinatesSuggestion source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public EnterCoordinatesSuggestion build() {
            return new EnterCoordinatesSuggestion(this);
        }
    }
}
