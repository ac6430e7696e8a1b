/*
 * Offer is a detailed object with no state beyond Ooi, set through setters inherited from
 * OoiBaseBuilder. Offer.Builder gives new builders the OFFER type and is what Jackson uses to read
 * an offer from JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An offer.
 */
@JsonDeserialize(builder = Offer.Builder.class)
public class Offer extends Ooi implements OoiDetailed {

    private Offer(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // As this is statically an Offer, the call binds to handle(Offer) at compile time, which
        // is how visitors learn the concrete type.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Offer}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Offer> implements OoiDetailedBuilder<Builder, Offer> {

        public Builder() {
            type(OoiType.OFFER);
        }

        public Builder(Offer source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Offer build() {
            return new Offer(this);
        }
    }
}
