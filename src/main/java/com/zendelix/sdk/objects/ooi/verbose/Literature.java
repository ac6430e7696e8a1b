/*
 * Literature is a detailed object that keeps only Ooi's fields; Literature.Builder gives new
 * builders the LITERATURE type and serves as the builder Jackson uses for JSON. apply dispatches
 * the object to the visitor's Literature overload.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A book or map.
 */
@JsonDeserialize(builder = Literature.Builder.class)
public class Literature extends Ooi implements OoiDetailed {

    private Literature(Builder builder) {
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
     * Builder of {@link Literature}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Literature> implements OoiDetailedBuilder<Builder, Literature> {

        public Builder() {
            type(OoiType.LITERATURE);
        }

        public Builder(Literature source) {
            super(source);
        }

        @Override
        public Builder self() {
            // Returning this as Literature.Builder lets the generic OoiBaseBuilder<Builder,
            // Literature> hand the concrete builder back from its setters.
            return this;
        }

        @Override
        public Literature build() {
            return new Literature(this);
        }
    }
}
