/*
 * Defines the sledging track object, a plain Ooi subtype created only through its nested Builder,
 * which also serves as Jackson's JSON builder. The no-arg Builder presets type SLEDGING_TRACK;
 * newBuilder and apply work the same way as in the other detailed OOI types here.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A sledging track.
 */
@JsonDeserialize(builder = SledgingTrack.Builder.class)
public class SledgingTrack extends Ooi implements OoiDetailed {

    private SledgingTrack(Builder builder) {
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
     * Builder of {@link SledgingTrack}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, SledgingTrack> implements OoiDetailedBuilder<Builder, SledgingTrack> {

        public Builder() {
            type(OoiType.SLEDGING_TRACK);
        }

        public Builder(SledgingTrack source) {
            super(source);
        }

        /**
         * Returns this typed as Builder, the self type named as OoiBaseBuilder's first type
         * argument.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SledgingTrack build() {
            return new SledgingTrack(this);
        }
    }
}
