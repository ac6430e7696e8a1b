/*
 * Feed entry subclass chosen when itemType is "snippet". Beyond the shared FeedItem fields, it
 * records how the snippet is laid out, using FeedItem.SnippetAppearance, and an optional
 * RelatedOoi naming who promoted it. Construction goes through Builder, whose inherited setters
 * come from FeedItem.BaseBuilder and return this builder via self(). Shared and snippet-specific
 * setters therefore chain freely before build().
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.RelatedOoi;

/**
 * A feed entry showing a content snippet, possibly promoted by an organization.
 */
@JsonDeserialize(builder = SnippetFeedItem.Builder.class)
public class SnippetFeedItem extends FeedItem {

    private final FeedItem.SnippetAppearance mSnippetAppearance;
    /**
     * Null when the JSON has no promotedBy key; the displayType field inherited from FeedItem is
     * separate and is not derived from this.
     */
    private final RelatedOoi mPromotedBy;

    private SnippetFeedItem(Builder builder) {
        super(builder);
        mSnippetAppearance = builder.mSnippetAppearance;
        mPromotedBy = builder.mPromotedBy;
    }

    public static Builder builder() {
        return new Builder();
    }

    public FeedItem.SnippetAppearance getSnippetAppearance() {
        return mSnippetAppearance;
    }

    public RelatedOoi getPromotedBy() {
        return mPromotedBy;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link SnippetFeedItem}.
     */
    public static final class Builder extends FeedItem.BaseBuilder<Builder, SnippetFeedItem> {

        private FeedItem.SnippetAppearance mSnippetAppearance;
        private RelatedOoi mPromotedBy;

        public Builder() {
        }

        public Builder(SnippetFeedItem source) {
            super(source);
            mSnippetAppearance = source.mSnippetAppearance;
            mPromotedBy = source.mPromotedBy;
        }

        @JsonProperty("snippetAppearance")
        public Builder snippetAppearance(FeedItem.SnippetAppearance snippetAppearance) {
            mSnippetAppearance = snippetAppearance;
            return this;
        }

        @JsonProperty("promotedBy")
        public Builder promotedBy(RelatedOoi promotedBy) {
            mPromotedBy = promotedBy;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SnippetFeedItem build() {
            return new SnippetFeedItem(this);
        }
    }
}
