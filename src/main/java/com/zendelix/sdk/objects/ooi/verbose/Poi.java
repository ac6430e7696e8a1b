/*
 * Poi is a detailed object with no fields of its own, all state coming from Ooi through inherited
 * builder setters. Poi.Builder fixes the POI type and is the builder Jackson uses for JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A point of interest.
 */
@JsonDeserialize(builder = Poi.Builder.class)
public class Poi extends Ooi implements OoiDetailed {

    private Poi(Builder builder) {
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
        // Returns a Builder filled from this Poi; build() on it then makes a new Poi rather than
        // altering this one.
        return new Builder(this);
    }

    /**
     * Builder of {@link Poi}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Poi> implements OoiDetailedBuilder<Builder, Poi> {

        public Builder() {
            type(OoiType.POI);
        }

        public Builder(Poi source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Poi build() {
            return new Poi(this);
        }
    }
}
