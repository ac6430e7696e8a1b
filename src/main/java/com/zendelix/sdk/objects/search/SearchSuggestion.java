/*
 * The Suggestion subclass Jackson picks for the type value search. It keeps only the base fields,
 * and its builder presets Type.SEARCH and implements self and build for the shared fluent setters.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A text to search for.
 */
@JsonDeserialize(builder = SearchSuggestion.Builder.class)
public class SearchSuggestion extends Suggestion {

    private SearchSuggestion(Builder builder) {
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
     * Builder of {@link SearchSuggestion}.
     */
    public static final class Builder extends Suggestion.BaseBuilder<Builder, SearchSuggestion> {

        public Builder() {
            // A fresh builder starts as a search suggestion without an explicit type call.
            type(Type.SEARCH);
        }

        public Builder(SearchSuggestion source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SearchSuggestion build() {
            return new SearchSuggestion(this);
        }
    }
}
