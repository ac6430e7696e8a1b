/*
 * Defines the region object, an Ooi with no fields of its own that is built only through the
 * nested Builder; Jackson reads JSON through that Builder as well. The no-arg Builder presets type
 * REGION, and newBuilder followed by build() gives a changed copy.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A region.
 */
@JsonDeserialize(builder = Region.Builder.class)
public class Region extends Ooi implements OoiDetailed {

    private Region(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Passing this with static type Region lets Java pick the handle overload that best fits
     * Region.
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
     * Builder of {@link Region}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Region> implements OoiDetailedBuilder<Builder, Region> {

        public Builder() {
            type(OoiType.REGION);
        }

        public Builder(Region source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Region build() {
            return new Region(this);
        }
    }
}
