/*
 * Gastronomy is a detailed content object with no fields of its own: all of its state lives in Ooi
 * and is set through setters inherited from OoiBaseBuilder. Jackson reads it through
 * Gastronomy.Builder, and apply sends it to the visitor's handle(Gastronomy).
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A restaurant or other gastronomy.
 */
@JsonDeserialize(builder = Gastronomy.Builder.class)
public class Gastronomy extends Ooi implements OoiDetailed {

    private Gastronomy(Builder builder) {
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
     * Builder of {@link Gastronomy}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Gastronomy> implements OoiDetailedBuilder<Builder, Gastronomy> {

        /**
         * New builders, including the one Jackson creates, start with type GASTRONOMY; the copy
         * constructor below does not call type() and leaves that to super(source).
         */
        public Builder() {
            type(OoiType.GASTRONOMY);
        }

        public Builder(Gastronomy source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Gastronomy build() {
            return new Gastronomy(this);
        }
    }
}
