/*
 * Holds an id, a title and a BoundingBox for a region, which Jackson reads from JSON through the
 * builder's id, title and bbox setters. build hands the three references to the private
 * constructor, and newBuilder copies them back so an edited region can be made without touching
 * the original. Equality and hash code both come from OoiUtils.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * A region found near the map position, with its bounding box.
 */
@JsonDeserialize(builder = GeoRegion.Builder.class)
public class GeoRegion {

    private final String mId;
    private final String mTitle;
    private final BoundingBox mBbox;

    private GeoRegion(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
        // The builder and the region share one bounding-box reference, not a copy, since both copy
        // paths assign it directly.
        mBbox = builder.mBbox;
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

    public BoundingBox getBbox() {
        return mBbox;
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
     * Builder of {@link GeoRegion}.
     */
    public static final class Builder {

        private String mId;
        private String mTitle;
        private BoundingBox mBbox;

        public Builder() {
        }

        public Builder(GeoRegion source) {
            mId = source.mId;
            mTitle = source.mTitle;
            mBbox = source.mBbox;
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

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            mBbox = bbox;
            return this;
        }

        public GeoRegion build() {
            return new GeoRegion(this);
        }
    }
}
