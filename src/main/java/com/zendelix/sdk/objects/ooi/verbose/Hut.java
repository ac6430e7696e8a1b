/*
 * Hut is a detailed object that stores nothing beyond Ooi's fields; Hut.Builder stamps the HUT
 * type, serves Jackson as its builder, and build() passes itself to the private constructor, which
 * hands it to Ooi.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A hut.
 */
@JsonDeserialize(builder = Hut.Builder.class)
public class Hut extends Ooi implements OoiDetailed {

    private Hut(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Binding to handle(Hut) happens at compile time from the static type of this, so a
        // visitor gets the concrete type without casts.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Hut}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Hut> implements OoiDetailedBuilder<Builder, Hut> {

        public Builder() {
            type(OoiType.HUT);
        }

        public Builder(Hut source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Hut build() {
            return new Hut(this);
        }
    }
}
