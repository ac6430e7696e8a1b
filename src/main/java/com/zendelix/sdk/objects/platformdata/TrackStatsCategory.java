/*
 * Represents a named, titled group of PlatformDataObject children that Jackson deserializes
 * through the builder. The builder collects name, title and the children list as given, and build
 * passes itself to the private constructor. That constructor stores the children through
 * CollectionUtils.safeCopy instead of keeping the builder's field directly. newBuilder and the
 * copying builder constructor run the same helper on the way back, so a category can be edited
 * into a new one.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.TrackStatsType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A group of track statistics values; the children's names are TrackStatsType raw values.
 */
@JsonDeserialize(builder = TrackStatsCategory.Builder.class)
public class TrackStatsCategory {

    private final String mName;
    private final String mTitle;
    private final List<PlatformDataObject> mChildren;

    private TrackStatsCategory(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        // Unlike name and title, the children pass through CollectionUtils.safeCopy rather than
        // being assigned directly.
        mChildren = CollectionUtils.safeCopy(builder.mChildren);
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

    public List<PlatformDataObject> getChildren() {
        return mChildren;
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
     * Builder of {@link TrackStatsCategory}.
     */
    public static final class Builder {

        private String mName;
        private String mTitle;
        private List<PlatformDataObject> mChildren;

        public Builder() {
        }

        public Builder(TrackStatsCategory source) {
            mName = source.mName;
            mTitle = source.mTitle;
            mChildren = CollectionUtils.safeCopy(source.mChildren);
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

        @JsonProperty("children")
        public Builder children(List<PlatformDataObject> children) {
            // Stores the caller's list reference. The helper runs only when build calls the
            // constructor, so changes made to the list before build still show up in the result.
            mChildren = children;
            return this;
        }

        public TrackStatsCategory build() {
            return new TrackStatsCategory(this);
        }
    }
}
