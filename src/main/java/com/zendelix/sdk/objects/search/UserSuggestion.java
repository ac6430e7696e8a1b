/*
 * Holds a user-type search suggestion, adding first name, last name and primary image to the
 * Suggestion fields, and is built only through its nested Builder. Jackson deserializes it by
 * calling the Builder's firstName, lastName and primaryImage setters for the matching JSON
 * properties and then build(). newBuilder() copies an instance into a fresh Builder, so a changed
 * copy can be built while the original stays as it was.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A community user.
 */
@JsonDeserialize(builder = UserSuggestion.Builder.class)
public class UserSuggestion extends Suggestion {

    private final String mFirstName;
    private final String mLastName;
    private final IdObject mPrimaryImage;

    private UserSuggestion(Builder builder) {
        super(builder);
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mPrimaryImage = builder.mPrimaryImage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link UserSuggestion}.
     */
    public static final class Builder extends Suggestion.BaseBuilder<Builder, UserSuggestion> {

        private String mFirstName;
        private String mLastName;
        private IdObject mPrimaryImage;

        /**
         * Sets the type to USER before any other field is set, so both builder() and JSON
         * deserialization start from a user suggestion.
         */
        public Builder() {
            type(Type.USER);
        }

        /**
         * Copies the base fields through super and then the three user fields. The builder holds
         * the same object references as source, including the primary image.
         */
        public Builder(UserSuggestion source) {
            super(source);
            mFirstName = source.mFirstName;
            mLastName = source.mLastName;
            mPrimaryImage = source.mPrimaryImage;
        }

        @JsonProperty("firstName")
        public Builder firstName(String firstName) {
            mFirstName = firstName;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String lastName) {
            mLastName = lastName;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage) {
            mPrimaryImage = primaryImage;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public UserSuggestion build() {
            return new UserSuggestion(this);
        }
    }
}
