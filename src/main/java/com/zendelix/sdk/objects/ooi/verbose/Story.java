/*
 * Defines the story object, an Ooi with only the base fields, built through its nested Builder,
 * which Jackson also uses to read it from JSON. The no-arg Builder presets type STORY, and apply
 * hands the story to an OoiDetailedAction.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A story.
 */
@JsonDeserialize(builder = Story.Builder.class)
public class Story extends Ooi implements OoiDetailed {

    private Story(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Story}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Story> implements OoiDetailedBuilder<Builder, Story> {

        public Builder() {
            type(OoiType.STORY);
        }

        public Builder(Story source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Each call makes a new Story from the builder's values at that moment, so one builder can
         * produce several objects.
         */
        @Override
        public Story build() {
            return new Story(this);
        }
    }
}
