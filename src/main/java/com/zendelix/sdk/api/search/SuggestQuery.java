/*
 * Builds suggest-service parameters: the builder stores the raw value of a Suggestion.Type under
 * "type" in an insertion-ordered map that build() passes to the GetQuery constructor.
 */
package com.zendelix.sdk.api.search;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.LinkedHashMap;
import java.util.Map;

/** Asks the suggest service for suggestions of one kind ("type"). */
public final class SuggestQuery extends GetQuery {

    private SuggestQuery(Map<String, String> parameters) {
        super(parameters);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> mParameters = new LinkedHashMap<>();

        public Builder type(Suggestion.Type type) {
            // A repeated call replaces the value, and a null type throws NullPointerException.
            mParameters.put("type", type.mRawValue);
            return this;
        }

        public SuggestQuery build() {
            return new SuggestQuery(mParameters);
        }
    }
}
