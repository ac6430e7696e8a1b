/*
 * Builds the parameters of a request for one user's tours: userId() stores the id under "userId"
 * in a map that build() passes to the GetQuery constructor.
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.api.GetQuery;

import java.util.LinkedHashMap;
import java.util.Map;

/** Asks for the tours of one community user ("userId"). */
public final class ToursContentQuery extends GetQuery {

    private ToursContentQuery(Map<String, String> parameters) {
        super(parameters);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> mParameters = new LinkedHashMap<>();

        public Builder userId(String userId) {
            // A repeated call replaces the id, and null is stored as a value rather than removed.
            mParameters.put("userId", userId);
            return this;
        }

        public ToursContentQuery build() {
            return new ToursContentQuery(mParameters);
        }
    }
}
