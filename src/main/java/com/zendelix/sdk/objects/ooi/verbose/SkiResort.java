/*
 * Defines the ski resort object, an Ooi without extra fields that exists only through its nested
 * Builder, which Jackson also uses for JSON input. New builders carry type SKIRESORT, and builders
 * made from an existing resort start from its values.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A ski resort.
 */
@JsonDeserialize(builder = SkiResort.Builder.class)
public class SkiResort extends Ooi implements OoiDetailed {

    private SkiResort(Builder builder) {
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
     * Builder of {@link SkiResort}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, SkiResort> implements OoiDetailedBuilder<Builder, SkiResort> {

        public Builder() {
            type(OoiType.SKIRESORT);
        }

        /**
         * Does not call type() itself, leaving the type to whatever OoiBaseBuilder's copy
         * constructor takes from the source resort.
         */
        public Builder(SkiResort source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SkiResort build() {
            return new SkiResort(this);
        }
    }
}
