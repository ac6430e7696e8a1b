/*
 * Immutable filter chip: the display title, colour and count, whether it is currently active, and
 * the list of Parameter entries that applying it sets. Jackson or calling code fills Builder
 * through its setters and calls build(). newBuilder() reopens an existing suggestion for a
 * modified copy, for example to flip active. toString shows only the title and parameters.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A suggested filter: its chip title, colour and result count, and the parameters it sets.
 */
@JsonDeserialize(builder = FilterSuggestion.Builder.class)
public class FilterSuggestion {

    private final String mTitle;
    private final String mColor;
    /**
     * Kept as a string, so it is shown as received and not used in arithmetic here.
     */
    private final String mCount;
    private final boolean mActive;
    private final List<Parameter> mParameters;

    private FilterSuggestion(Builder builder) {
        mTitle = builder.mTitle;
        mColor = builder.mColor;
        mCount = builder.mCount;
        mActive = builder.mActive;
        mParameters = CollectionUtils.safeCopy(builder.mParameters);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getColor() {
        return mColor;
    }

    public String getCount() {
        return mCount;
    }

    public boolean isActive() {
        return mActive;
    }

    public List<Parameter> getParameters() {
        return mParameters;
    }

    @Override
    public String toString() {
        // Colour, count and active are left out, so two suggestions can print the same while
        // equals() says they differ.
        return "FilterSuggestion{" + mTitle + ", " + mParameters + "}";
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
     * Builder of {@link FilterSuggestion}.
     */
    public static final class Builder {

        private String mTitle;
        private String mColor;
        private String mCount;
        /**
         * Primitive, so it starts false; JSON without an active key therefore builds an inactive
         * suggestion.
         */
        private boolean mActive;
        private List<Parameter> mParameters;

        public Builder() {
        }

        public Builder(FilterSuggestion source) {
            mTitle = source.mTitle;
            mColor = source.mColor;
            mCount = source.mCount;
            mActive = source.mActive;
            mParameters = CollectionUtils.safeCopy(source.mParameters);
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        @JsonProperty("count")
        public Builder count(String count) {
            mCount = count;
            return this;
        }

        @JsonProperty("active")
        public Builder active(boolean active) {
            mActive = active;
            return this;
        }

        @JsonProperty("parameters")
        public Builder parameters(List<Parameter> parameters) {
            // Stores the caller's list as given; CollectionUtils.safeCopy is applied only when
            // build() runs the constructor.
            mParameters = parameters;
            return this;
        }

        public FilterSuggestion build() {
            return new FilterSuggestion(this);
        }
    }
}
