/*
 * Immutable description of one profile banner: an identifying name, a title and body text, and a
 * single button given by its label and URL. Instances come from Builder, either assembled in code
 * or created by Jackson. Jackson maps the JSON keys name, title, text, buttonTitle and buttonUrl
 * onto the setters and then calls build(). newBuilder() starts a Builder from an existing banner,
 * so a changed copy can be made without mutating it.
 */
package com.zendelix.sdk.objects.community.incentives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * A banner shown on the profile; its name tells which (for example the e-mail confirmation).
 */
@JsonDeserialize(builder = ProfileBanner.Builder.class)
public class ProfileBanner {

    private final String mName;
    private final String mTitle;
    private final String mText;
    private final String mButtonTitle;
    /**
     * Stored as a plain string; nothing here checks that it is a well-formed URL.
     */
    private final String mButtonUrl;

    private ProfileBanner(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mText = builder.mText;
        mButtonTitle = builder.mButtonTitle;
        mButtonUrl = builder.mButtonUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getButtonTitle() {
        return mButtonTitle;
    }

    public String getButtonUrl() {
        return mButtonUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing both go through OoiUtils; keep both methods on the same helper pair
        // so equal banners hash alike.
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
     * Builder of {@link ProfileBanner}.
     */
    public static final class Builder {

        private String mName;
        private String mTitle;
        private String mText;
        private String mButtonTitle;
        private String mButtonUrl;

        public Builder() {
        }

        /**
         * Copies all five fields, so a banner rebuilt with no setter calls carries the same values
         * as the source.
         */
        public Builder(ProfileBanner source) {
            mName = source.mName;
            mTitle = source.mTitle;
            mText = source.mText;
            mButtonTitle = source.mButtonTitle;
            mButtonUrl = source.mButtonUrl;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String text) {
            mText = text;
            return this;
        }

        @JsonProperty("buttonTitle")
        public Builder buttonTitle(String buttonTitle) {
            mButtonTitle = buttonTitle;
            return this;
        }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl) {
            mButtonUrl = buttonUrl;
            return this;
        }

        public ProfileBanner build() {
            return new ProfileBanner(this);
        }
    }
}
