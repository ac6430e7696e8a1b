/*
 * Immutable value holding a title and a list of RelatedOoi entries. It is filled either by hand
 * through the fluent Builder or by Jackson, which the class annotation points at Builder; Jackson
 * calls the @JsonProperty-annotated setters and then build(). newBuilder() seeds a Builder from an
 * existing instance, so one field can be changed and a new object built without touching the
 * original.
 */
package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The personal recommendations of the community.
 */
@JsonDeserialize(builder = ForYouAnswer.Builder.class)
public class ForYouAnswer {

    private final String mTitle;
    private final List<RelatedOoi> mContents;

    private ForYouAnswer(Builder builder) {
        mTitle = builder.mTitle;
        // The builder's list goes through CollectionUtils.safeCopy here, at build time; the
        // contents() setter itself just keeps whatever reference it was given.
        mContents = CollectionUtils.safeCopy(builder.mContents);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return mTitle;
    }

    public List<RelatedOoi> getContents() {
        return mContents;
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode both delegate to OoiUtils; change them together so equal objects
        // keep equal hashes.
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
     * Builder of {@link ForYouAnswer}.
     */
    public static final class Builder {

        private String mTitle;
        private List<RelatedOoi> mContents;

        public Builder() {
        }

        public Builder(ForYouAnswer source) {
            mTitle = source.mTitle;
            mContents = CollectionUtils.safeCopy(source.mContents);
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("contents")
        public Builder contents(List<RelatedOoi> contents) {
            mContents = contents;
            return this;
        }

        public ForYouAnswer build() {
            return new ForYouAnswer(this);
        }
    }
}
