/*
 * Holds the title and text of an elevation profile mode's tooltip as two strings, read from JSON
 * through the Builder. The values are otherwise only stored and returned.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * The tooltip of an elevation profile mode.
 */
@JsonDeserialize(builder = ElevationProfileModeConfigTooltip.Builder.class)
public class ElevationProfileModeConfigTooltip {

    /**
     * Both strings stay null when their JSON key is absent, so display code has to allow for a
     * missing title or text.
     */
    private final String mTitle;
    private final String mText;

    private ElevationProfileModeConfigTooltip(Builder builder) {
        mTitle = builder.mTitle;
        mText = builder.mText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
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
     * Builder of {@link ElevationProfileModeConfigTooltip}.
     */
    public static final class Builder {

        private String mTitle;
        private String mText;

        public Builder() {
        }

        /**
         * Copies both strings, so newBuilder().text(newText).build() changes only the text and
         * keeps the title.
         */
        public Builder(ElevationProfileModeConfigTooltip source) {
            mTitle = source.mTitle;
            mText = source.mText;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String text) {
            mText = text;
            return this;
        }

        public ElevationProfileModeConfigTooltip build() {
            return new ElevationProfileModeConfigTooltip(this);
        }
    }
}
