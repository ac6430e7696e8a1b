/*
 * Immutable landing page snippet that adds only a teaser text to the shared Ooi fields. The
 * Builder presets the LANDING_PAGE type and serves as Jackson's deserialization builder.
 * newBuilder() copies an instance back for edits, and apply() sends the snippet to the visitor's
 * LandingPageSnippet handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The snippet of a landing page.
 */
@JsonDeserialize(builder = LandingPageSnippet.Builder.class)
public class LandingPageSnippet extends Ooi {

    private final String mTeaserText;

    private LandingPageSnippet(Builder builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Overridden so the call binds to handle(LandingPageSnippet); the inherited version would
     * reach only the generic handler.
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
     * Builder of {@link LandingPageSnippet}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, LandingPageSnippet> {

        private String mTeaserText;

        public Builder() {
            type(OoiType.LANDING_PAGE);
        }

        public Builder(LandingPageSnippet source) {
            super(source);
            mTeaserText = source.mTeaserText;
        }

        @JsonProperty("teaserText")
        public Builder teaserText(String teaserText) {
            mTeaserText = teaserText;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public LandingPageSnippet build() {
            return new LandingPageSnippet(this);
        }
    }
}
