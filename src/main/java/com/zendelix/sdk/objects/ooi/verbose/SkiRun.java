/*
 * Defines the ski run object, an Ooi with no fields beyond the base ones, built only through the
 * nested Builder that Jackson also uses to read JSON. apply passes the run to an
 * OoiDetailedAction, and newBuilder starts a Builder from its values.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A ski run.
 */
@JsonDeserialize(builder = SkiRun.Builder.class)
public class SkiRun extends Ooi implements OoiDetailed {

    private SkiRun(Builder builder) {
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
     * Builder of {@link SkiRun}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, SkiRun> implements OoiDetailedBuilder<Builder, SkiRun> {

        /**
         * Jackson creates the builder through this no-arg constructor, so a run read from JSON
         * starts with type SKI_RUN before its properties are set.
         */
        public Builder() {
            type(OoiType.SKI_RUN);
        }

        public Builder(SkiRun source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SkiRun build() {
            return new SkiRun(this);
        }
    }
}
