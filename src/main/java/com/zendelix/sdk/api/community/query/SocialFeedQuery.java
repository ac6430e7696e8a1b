/*
 * Builds the parameters of a community feed request: the builder puts "type", the raw string of a
 * Type constant, into an insertion-ordered map that build() passes to the GetQuery constructor.
 */
package com.zendelix.sdk.api.community.query;

import com.zendelix.sdk.api.GetQuery;

import java.util.LinkedHashMap;
import java.util.Map;

/** Asks for a community feed ("type": which feed). */
public final class SocialFeedQuery extends GetQuery {

    public enum Type {
        ACTIVITY("activity");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private SocialFeedQuery(Map<String, String> parameters) {
        super(parameters);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> mParameters = new LinkedHashMap<>();

        public Builder type(Type type) {
            // Calling type again replaces the value, and a null argument throws
            // NullPointerException when mRawValue is read.
            mParameters.put("type", type.mRawValue);
            return this;
        }

        public SocialFeedQuery build() {
            return new SocialFeedQuery(mParameters);
        }
    }
}
