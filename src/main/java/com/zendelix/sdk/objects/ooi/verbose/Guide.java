/*
 * Guide adds nothing to Ooi; its Builder only fixes the GUIDE type and supplies the self type that
 * OoiBaseBuilder's chained setters return. Objects come from build() or from Jackson, which uses
 * the same Builder.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A guide.
 */
@JsonDeserialize(builder = Guide.Builder.class)
public class Guide extends Ooi implements OoiDetailed {

    private Guide(Builder builder) {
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
     * Builder of {@link Guide}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Guide> implements OoiDetailedBuilder<Builder, Guide> {

        public Builder() {
            type(OoiType.GUIDE);
        }

        /**
         * Unlike the no-argument constructor, this one does not call type(); all state of the copy
         * comes from super(source).
         */
        public Builder(Guide source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Guide build() {
            return new Guide(this);
        }
    }
}
