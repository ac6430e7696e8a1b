/*
 * Represents the author of a content object or a feed actor by identifier, display name, profile
 * image identifier, source and labels, read from JSON through the Builder. Labels pass through
 * CollectionUtils.safeCopy both when an Author is built and when a Builder is made from an
 * existing Author. hasLabel answers membership against that stored list, and newBuilder derives a
 * changed copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The author of a content object or the actor of a feed entry.
 */
@JsonDeserialize(builder = Author.Builder.class)
public class Author {

    private final String mId;
    private final String mName;
    /**
     * An identifier string rather than image data.
     */
    private final String mProfileImageId;
    private final Meta.Source mSource;
    private final List<Label> mLabels;

    private Author(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        mProfileImageId = builder.mProfileImageId;
        mSource = builder.mSource;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getProfileImageId() {
        return mProfileImageId;
    }

    public Meta.Source getSource() {
        return mSource;
    }

    public List<Label> getLabels() {
        return mLabels;
    }

    /**
     * Membership goes through List.contains, so the answer depends on Label.equals and the list is
     * scanned in order; duplicate labels do not change the result.
     */
    public boolean hasLabel(Label label) {
        return mLabels.contains(label);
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
     * Builder of {@link Author}.
     */
    public static final class Builder {

        private String mId;
        private String mName;
        private String mProfileImageId;
        private Meta.Source mSource;
        private List<Label> mLabels;

        public Builder() {
        }

        /**
         * Copies all five fields. Labels go through safeCopy, while the other values are shared by
         * reference.
         */
        public Builder(Author source) {
            mId = source.mId;
            mName = source.mName;
            mProfileImageId = source.mProfileImageId;
            mSource = source.mSource;
            mLabels = CollectionUtils.safeCopy(source.mLabels);
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("profileImageId")
        public Builder profileImageId(String profileImageId) {
            mProfileImageId = profileImageId;
            return this;
        }

        @JsonProperty("source")
        public Builder source(Meta.Source source) {
            mSource = source;
            return this;
        }

        @JsonProperty("labels")
        public Builder labels(List<Label> labels) {
            // The list is stored as given until build() passes it to CollectionUtils.safeCopy.
            mLabels = labels;
            return this;
        }

        public Author build() {
            return new Author(this);
        }
    }
}
