/*
 * Extends Category with the content type it belongs to, its subcategory trees and the track
 * statistics types it lists. Together these form a recursive tree that Jackson reads through the
 * nested Builder. The inherited id, title and icon pass up through Category's constructor. The two
 * lists go through CollectionUtils.safeCopy both when building and when copying back into a
 * builder.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A category with its subcategories, for one content type.
 */
@JsonDeserialize(builder = CategoryTree.Builder.class)
public class CategoryTree extends Category {

    private final OoiType mOoiType;
    /**
     * Each child is itself a CategoryTree, so a whole subtree is read with this same builder.
     * Inherited equality compares both lists element by element, but the inherited hash mixes in
     * only their sizes.
     */
    private final List<CategoryTree> mChildren;
    private final List<TrackStatsType> mTrackStatsTypes;

    private CategoryTree(Builder builder) {
        // Category's constructor takes the id, title and icon from the inherited BaseBuilder
        // fields.
        super(builder);
        mOoiType = builder.mOoiType;
        mChildren = CollectionUtils.safeCopy(builder.mChildren);
        mTrackStatsTypes = CollectionUtils.safeCopy(builder.mTrackStatsTypes);
    }

    public static Builder builder() {
        return new Builder();
    }

    public OoiType getOoiType() {
        return mOoiType;
    }

    public List<CategoryTree> getChildren() {
        return mChildren;
    }

    public List<TrackStatsType> getTrackStatsTypes() {
        return mTrackStatsTypes;
    }

    /**
     * Covariant override of Category.newBuilder, so callers holding a CategoryTree get setters for
     * the extra fields.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link CategoryTree}.
     */
    public static final class Builder extends Category.BaseBuilder<Builder, CategoryTree> {

        private OoiType mOoiType;
        private List<CategoryTree> mChildren;
        private List<TrackStatsType> mTrackStatsTypes;

        public Builder() {
        }

        public Builder(CategoryTree source) {
            super(source);
            mOoiType = source.mOoiType;
            mChildren = CollectionUtils.safeCopy(source.mChildren);
            mTrackStatsTypes = CollectionUtils.safeCopy(source.mTrackStatsTypes);
        }

        @JsonProperty("ooiType")
        public Builder ooiType(OoiType ooiType) {
            mOoiType = ooiType;
            return this;
        }

        @JsonProperty("children")
        public Builder children(List<CategoryTree> children) {
            // Stored as passed; it goes through safeCopy only when build runs.
            mChildren = children;
            return this;
        }

        @JsonProperty("trackStatsTypes")
        public Builder trackStatsTypes(List<TrackStatsType> trackStatsTypes) {
            mTrackStatsTypes = trackStatsTypes;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public CategoryTree build() {
            return new CategoryTree(this);
        }
    }
}
