/*
 * Wraps an Ooi reference known to be a region. Jackson uses the no-arg Builder, which sets the
 * type to OoiType.REGION before any JSON setters run, and build() hands the builder on to Ooi's
 * constructor.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A reference to a region.
 */
@JsonDeserialize(builder = RelatedRegion.Builder.class)
public class RelatedRegion extends Ooi {

    private RelatedRegion(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link RelatedRegion}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, RelatedRegion> {

        public Builder() {
            type(OoiType.REGION);
        }

        /**
         * The copy constructor skips the type preset and keeps whatever type the source already
         * carries.
         */
        public Builder(RelatedRegion source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public RelatedRegion build() {
            return new RelatedRegion(this);
        }
    }
}
