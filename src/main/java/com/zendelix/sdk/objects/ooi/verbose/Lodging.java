/*
 * Lodging is a detailed object with no fields of its own, built only through Lodging.Builder,
 * which sets the LODGING type and is also Jackson's entry point for JSON. newBuilder() and build()
 * let a lodging be rebuilt with changed inherited fields.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A lodging.
 */
@JsonDeserialize(builder = Lodging.Builder.class)
public class Lodging extends Ooi implements OoiDetailed {

    private Lodging(Builder builder) {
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
     * Builder of {@link Lodging}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Lodging> implements OoiDetailedBuilder<Builder, Lodging> {

        public Builder() {
            type(OoiType.LODGING);
        }

        /**
         * Does not call type(); all state of the copy comes from super(source).
         */
        public Builder(Lodging source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Lodging build() {
            return new Lodging(this);
        }
    }
}
