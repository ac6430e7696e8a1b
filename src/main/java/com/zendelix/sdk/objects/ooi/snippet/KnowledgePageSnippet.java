/*
 * Immutable knowledge page snippet that carries a teaser title, a teaser text and a teaser image
 * on top of the shared Ooi fields. Its Builder serves both code and Jackson, which maps the teaser
 * JSON keys onto the setters and then calls build(). newBuilder() copies all fields back for
 * edits, and apply() routes the snippet to the visitor's KnowledgePageSnippet handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The snippet of a knowledge page, shown as a teaser card.
 */
@JsonDeserialize(builder = KnowledgePageSnippet.Builder.class)
public class KnowledgePageSnippet extends Ooi {

    private final String mTeaserTitle;
    private final String mTeaserText;
    /**
     * Held by reference: the copy constructor and newBuilder() share the same object rather than
     * copying it.
     */
    private final IdObject mTeaserImage;

    private KnowledgePageSnippet(Builder builder) {
        super(builder);
        mTeaserTitle = builder.mTeaserTitle;
        mTeaserText = builder.mTeaserText;
        mTeaserImage = builder.mTeaserImage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTeaserTitle() {
        return mTeaserTitle;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public IdObject getTeaserImage() {
        return mTeaserImage;
    }

    /**
     * Needed so overload resolution sees KnowledgePageSnippet and calls its own handler instead of
     * handle(OoiSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link KnowledgePageSnippet}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, KnowledgePageSnippet> {

        private String mTeaserTitle;
        private String mTeaserText;
        private IdObject mTeaserImage;

        /**
         * Presets KNOWLEDGE_PAGE as the type; a type key in the JSON replaces it.
         */
        public Builder() {
            type(OoiType.KNOWLEDGE_PAGE);
        }

        public Builder(KnowledgePageSnippet source) {
            super(source);
            mTeaserTitle = source.mTeaserTitle;
            mTeaserText = source.mTeaserText;
            mTeaserImage = source.mTeaserImage;
        }

        @JsonProperty("teaserTitle")
        public Builder teaserTitle(String teaserTitle) {
            mTeaserTitle = teaserTitle;
            return this;
        }

        @JsonProperty("teaserText")
        public Builder teaserText(String teaserText) {
            mTeaserText = teaserText;
            return this;
        }

        @JsonProperty("teaserImage")
        public Builder teaserImage(IdObject teaserImage) {
            mTeaserImage = teaserImage;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public KnowledgePageSnippet build() {
            return new KnowledgePageSnippet(this);
        }
    }
}
