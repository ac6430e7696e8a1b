/*
 * Represents a cross-country ski run as a detailed Ooi with only inherited fields. Jackson builds
 * it through Builder, which presets the CROSS_COUNTRY_SKI_RUN type. apply passes the run to the
 * detailed-content action's handler for this class, and newBuilder starts a builder from it so a
 * changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A cross-country ski run.
 */
@JsonDeserialize(builder = CrossCountrySkiRun.Builder.class)
public class CrossCountrySkiRun extends Ooi implements OoiDetailed {

    private CrossCountrySkiRun(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type CrossCountrySkiRun picks the handle overload.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link CrossCountrySkiRun}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, CrossCountrySkiRun> implements OoiDetailedBuilder<Builder, CrossCountrySkiRun> {

        public Builder() {
            // Preset so a run built in code carries its type without a type call.
            type(OoiType.CROSS_COUNTRY_SKI_RUN);
        }

        public Builder(CrossCountrySkiRun source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public CrossCountrySkiRun build() {
            return new CrossCountrySkiRun(this);
        }
    }
}
