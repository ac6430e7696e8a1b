/*
 * Immutable record of a logged-in session: the token, username, user and account ids and the last
 * authentication time, all as raw strings. It is built through Builder, either in code or by
 * Jackson from the JSON keys named on each setter. isValid() is the Validatable check callers can
 * run after deserialization, since Jackson fills whatever keys are present and leaves the rest
 * null. newBuilder() copies every field into a fresh Builder for making a modified copy.
 */
package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.Validatable;

/**
 * A logged-in community session.
 */
@JsonDeserialize(builder = Session.Builder.class)
public class Session implements Validatable {

    private final String mToken;
    private final String mUsername;
    private final String mUserId;
    private final String mAccountId;
    /**
     * Kept as the string received; nothing here parses or checks its format.
     */
    private final String mLastAuthenticationAt;

    private Session(Builder builder) {
        mToken = builder.mToken;
        mUsername = builder.mUsername;
        mUserId = builder.mUserId;
        mAccountId = builder.mAccountId;
        mLastAuthenticationAt = builder.mLastAuthenticationAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getToken() {
        return mToken;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getLastAuthenticationAt() {
        return mLastAuthenticationAt;
    }

    @Override
    public boolean isValid() {
        // Only token and username are required; user id, account id and last authentication time
        // may be null on a valid session. Example: JSON with token and username but no userId
        // gives true, and dropping username gives false.
        return mToken!=null&&mUsername!=null;
    }

    @Override
    public boolean equals(Object o) {
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        return OoiUtils.fieldsHash(this);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Session}.
     */
    public static final class Builder {

        private String mToken;
        private String mUsername;
        private String mUserId;
        private String mAccountId;
        private String mLastAuthenticationAt;

        public Builder() {
        }

        public Builder(Session source) {
            mToken = source.mToken;
            mUsername = source.mUsername;
            mUserId = source.mUserId;
            mAccountId = source.mAccountId;
            mLastAuthenticationAt = source.mLastAuthenticationAt;
        }

        @JsonProperty("token")
        public Builder token(String token) {
            mToken = token;
            return this;
        }

        @JsonProperty("username")
        public Builder username(String username) {
            mUsername = username;
            return this;
        }

        @JsonProperty("userId")
        public Builder userId(String userId) {
            mUserId = userId;
            return this;
        }

        @JsonProperty("accountId")
        public Builder accountId(String accountId) {
            mAccountId = accountId;
            return this;
        }

        @JsonProperty("lastAuthenticationAt")
        public Builder lastAuthenticationAt(String lastAuthenticationAt) {
            mLastAuthenticationAt = lastAuthenticationAt;
            return this;
        }

        /**
         * Builds without checking anything, so an invalid session can be built; isValid() is the
         * place that reports it.
         */
        public Session build() {
            return new Session(this);
        }
    }
}
