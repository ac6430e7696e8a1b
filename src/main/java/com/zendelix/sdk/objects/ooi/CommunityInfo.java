/*
 * Holds the like and comment counts of a content object, read from JSON through the Builder. The
 * values are only stored and returned, with equality and hashing delegated to OoiUtils.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * Community counters of a content object.
 */
@JsonDeserialize(builder = CommunityInfo.Builder.class)
public class CommunityInfo {

    /**
     * The counters are primitive ints: a key missing from the JSON leaves 0, so an absent count
     * and a real zero look the same.
     */
    private final int mLikesCount;
    private final int mCommentsCount;

    private CommunityInfo(Builder builder) {
        mLikesCount = builder.mLikesCount;
        mCommentsCount = builder.mCommentsCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    public int getCommentsCount() {
        return mCommentsCount;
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
     * Builder of {@link CommunityInfo}.
     */
    public static final class Builder {

        private int mLikesCount;
        private int mCommentsCount;

        public Builder() {
        }

        /**
         * Together with newBuilder, this lets a caller change one counter, e.g.
         * newBuilder().likesCount(getLikesCount() + 1).build(), while the original keeps its
         * values.
         */
        public Builder(CommunityInfo source) {
            mLikesCount = source.mLikesCount;
            mCommentsCount = source.mCommentsCount;
        }

        @JsonProperty("likesCount")
        public Builder likesCount(int likesCount) {
            mLikesCount = likesCount;
            return this;
        }

        @JsonProperty("commentsCount")
        public Builder commentsCount(int commentsCount) {
            mCommentsCount = commentsCount;
            return this;
        }

        public CommunityInfo build() {
            return new CommunityInfo(this);
        }
    }
}
