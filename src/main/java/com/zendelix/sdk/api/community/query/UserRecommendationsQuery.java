/*
 * Builds the parameters of a user recommendations request: the builder puts "type", the raw string
 * of a Type constant, into an insertion-ordered map that build() passes to the GetQuery
 * constructor.
 */
package com.zendelix.sdk.api.community.query;

import com.zendelix.sdk.api.GetQuery;

import java.util.LinkedHashMap;
import java.util.Map;

/** Asks for users to follow ("type": which recommendations). */
public final class UserRecommendationsQuery extends GetQuery {

    public enum Type {
        SOCIAL("social");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private UserRecommendationsQuery(Map<String, String> parameters) {
        super(parameters);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> mParameters = new LinkedHashMap<>();

        public Builder type(Type type) {
            // A repeated call replaces the earlier value, and a null type throws
            // NullPointerException when mRawValue is read.
            mParameters.put("type", type.mRawValue);
            return this;
        }

        public UserRecommendationsQuery build() {
            return new UserRecommendationsQuery(mParameters);
        }
    }
}
