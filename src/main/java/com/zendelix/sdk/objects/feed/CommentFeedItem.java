/*
 * Feed entry subclass selected when the JSON itemType is "comment"; on top of the shared FeedItem
 * fields it carries the comment itself and, separately, a parent comment. Its Builder extends
 * FeedItem.BaseBuilder, so the shared setters and these two can be chained in any order. build()
 * passes the builder to the FeedItem constructor for the shared fields.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.verbose.Comment;

/**
 * A feed entry for a comment, question or answer.
 */
@JsonDeserialize(builder = CommentFeedItem.Builder.class)
public class CommentFeedItem extends FeedItem {

    private final Comment mComment;
    private final Comment mParentComment;

    private CommentFeedItem(Builder builder) {
        super(builder);
        mComment = builder.mComment;
        mParentComment = builder.mParentComment;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Comment getComment() {
        return mComment;
    }

    public Comment getParentComment() {
        // Null when the JSON has no parentComment key, since nothing sets a default.
        return mParentComment;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link CommentFeedItem}.
     */
    public static final class Builder extends FeedItem.BaseBuilder<Builder, CommentFeedItem> {

        private Comment mComment;
        private Comment mParentComment;

        public Builder() {
        }

        public Builder(CommentFeedItem source) {
            super(source);
            mComment = source.mComment;
            mParentComment = source.mParentComment;
        }

        @JsonProperty("comment")
        public Builder comment(Comment comment) {
            mComment = comment;
            return this;
        }

        @JsonProperty("parentComment")
        public Builder parentComment(Comment parentComment) {
            mParentComment = parentComment;
            return this;
        }

        @Override
        public Builder self() {
            // Returning this lets inherited setters such as displayTag() hand back this Builder
            // type, so comment() can follow them in a chain.
            return this;
        }

        @Override
        public CommentFeedItem build() {
            return new CommentFeedItem(this);
        }
    }
}
