/*
 * Represents a comment as a detailed Ooi with a rating and a teaser text read from the
 * "assessment" and "teaserText" properties. Jackson builds it through Builder, which presets the
 * COMMENT type. newBuilder copies both fields and the inherited ones into a new builder, and apply
 * sends the comment to the detailed-content action's handler for comments.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A comment or review; assessment is the rating, null when the comment rates nothing.
 */
@JsonDeserialize(builder = Comment.Builder.class)
public class Comment extends Ooi implements OoiDetailed {

    /**
     * A boxed Double, so a missing rating stays null instead of becoming 0.0; unboxing it without
     * a null check throws a NullPointerException.
     */
    private final Double mAssessment;
    /**
     * Stored as given; nothing here shortens or checks the text.
     */
    private final String mTeaserText;

    private Comment(Builder builder) {
        super(builder);
        mAssessment = builder.mAssessment;
        mTeaserText = builder.mTeaserText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Double getAssessment() {
        return mAssessment;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type Comment selects the action's overload for comments.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Comment}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Comment> implements OoiDetailedBuilder<Builder, Comment> {

        private Double mAssessment;
        private String mTeaserText;

        public Builder() {
            type(OoiType.COMMENT);
        }

        public Builder(Comment source) {
            super(source);
            mAssessment = source.mAssessment;
            mTeaserText = source.mTeaserText;
        }

        @JsonProperty("assessment")
        public Builder assessment(Double assessment) {
            // Accepts any value, including negatives and NaN, unchanged; no range is enforced
            // here.
            mAssessment = assessment;
            return this;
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
        public Comment build() {
            return new Comment(this);
        }
    }
}
