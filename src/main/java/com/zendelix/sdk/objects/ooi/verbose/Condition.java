/*
 * Represents a condition report as a detailed Ooi with the day of inspection, the activity it
 * concerns and a teaser text. Jackson fills these from the "dayOfInspection", "activity" and
 * "teaserText" properties through Builder, which presets the CONDITION type. newBuilder carries
 * all three fields and the inherited ones into a new builder. apply hands the report to the
 * detailed-content action's handler for conditions.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A report on current conditions; the category is the condition type.
 */
@JsonDeserialize(builder = Condition.Builder.class)
public class Condition extends Ooi implements OoiDetailed {

    /**
     * Kept as the raw JSON string with no date parsing, so format errors show up only in the code
     * that reads it.
     */
    private final String mDayOfInspection;
    /**
     * A Category separate from the condition type; the builder and its copy constructor pass the
     * same reference along.
     */
    private final Category mActivity;
    private final String mTeaserText;

    private Condition(Builder builder) {
        super(builder);
        mDayOfInspection = builder.mDayOfInspection;
        mActivity = builder.mActivity;
        mTeaserText = builder.mTeaserText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDayOfInspection() {
        return mDayOfInspection;
    }

    public Category getActivity() {
        return mActivity;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type Condition picks the matching handle overload.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Condition}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Condition> implements OoiDetailedBuilder<Builder, Condition> {

        private String mDayOfInspection;
        private Category mActivity;
        private String mTeaserText;

        public Builder() {
            type(OoiType.CONDITION);
        }

        public Builder(Condition source) {
            super(source);
            // The copy constructor copies all three fields by reference. A new field must be added
            // here, in the constructor and in a setter, or newBuilder would drop it.
            mDayOfInspection = source.mDayOfInspection;
            mActivity = source.mActivity;
            mTeaserText = source.mTeaserText;
        }

        @JsonProperty("dayOfInspection")
        public Builder dayOfInspection(String dayOfInspection) {
            mDayOfInspection = dayOfInspection;
            return this;
        }

        @JsonProperty("activity")
        public Builder activity(Category activity) {
            mActivity = activity;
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
        public Condition build() {
            return new Condition(this);
        }
    }
}
