/*
 * Defines the planned tour object, an Ooi with only base fields, made through its nested Builder,
 * which Jackson also uses when reading JSON. The no-arg Builder presets type TOUR, and newBuilder
 * starts a Builder from an existing tour.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A planned tour.
 */
@JsonDeserialize(builder = Tour.Builder.class)
public class Tour extends Ooi implements OoiDetailed {

    private Tour(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The static type Tour of this decides which handle overload of the action Java calls.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Tour}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Tour> implements OoiDetailedBuilder<Builder, Tour> {

        public Builder() {
            type(OoiType.TOUR);
        }

        public Builder(Tour source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Tour build() {
            return new Tour(this);
        }
    }
}
