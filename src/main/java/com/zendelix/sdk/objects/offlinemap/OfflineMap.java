/*
 * Describes an offline map area as an identifier, a title, a bounding box and the zoom range to
 * download, read from JSON through the Builder. The class only stores and returns these values.
 * newBuilder gives a Builder preloaded with them for deriving a changed copy, and equality and
 * hashing go through OoiUtils with the whole object.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * An offline map area with the zoom levels to download.
 */
@JsonDeserialize(builder = OfflineMap.Builder.class)
public class OfflineMap {

    private final String mId;
    private final String mTitle;
    private final BoundingBox mBoundingBox;
    /**
     * The zoom bounds are primitive ints, so a missing "minZoom" or "maxZoom" key reads as 0,
     * indistinguishable from an explicit zoom 0.
     */
    private final int mMinZoom;
    private final int mMaxZoom;

    private OfflineMap(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
        mBoundingBox = builder.mBoundingBox;
        mMinZoom = builder.mMinZoom;
        mMaxZoom = builder.mMaxZoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public BoundingBox getBoundingBox() {
        return mBoundingBox;
    }

    public int getMinZoom() {
        return mMinZoom;
    }

    public int getMaxZoom() {
        return mMaxZoom;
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
     * Builder of {@link OfflineMap}.
     */
    public static final class Builder {

        private String mId;
        private String mTitle;
        private BoundingBox mBoundingBox;
        private int mMinZoom;
        private int mMaxZoom;

        public Builder() {
        }

        /**
         * The bounding box is shared with the source by reference, not rebuilt.
         */
        public Builder(OfflineMap source) {
            mId = source.mId;
            mTitle = source.mTitle;
            mBoundingBox = source.mBoundingBox;
            mMinZoom = source.mMinZoom;
            mMaxZoom = source.mMaxZoom;
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("boundingBox")
        public Builder boundingBox(BoundingBox boundingBox) {
            mBoundingBox = boundingBox;
            return this;
        }

        @JsonProperty("minZoom")
        public Builder minZoom(int minZoom) {
            mMinZoom = minZoom;
            return this;
        }

        @JsonProperty("maxZoom")
        public Builder maxZoom(int maxZoom) {
            mMaxZoom = maxZoom;
            return this;
        }

        /**
         * build() checks nothing: a null bounding box or a minZoom above maxZoom is accepted as
         * given.
         */
        public OfflineMap build() {
            return new OfflineMap(this);
        }
    }
}
