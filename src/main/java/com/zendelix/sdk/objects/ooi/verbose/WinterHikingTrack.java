/*
 * Models a detailed content object whose builder presets its type to WINTER_HIKING_TRACK, and
 * Jackson reads JSON into it through that nested builder. Instances come only from Builder.build,
 * since the constructor is private. newBuilder seeds a builder from an existing track so edited
 * copies can be made. apply hands the track to an OoiDetailedAction, so callers can branch on the
 * concrete class.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A winter hiking track.
 */
@JsonDeserialize(builder = WinterHikingTrack.Builder.class)
public class WinterHikingTrack extends Ooi implements OoiDetailed {

    private WinterHikingTrack(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Passing this with its static type lets the compiler pick the most specific handle
        // overload for this class.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link WinterHikingTrack}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, WinterHikingTrack> implements OoiDetailedBuilder<Builder, WinterHikingTrack> {

        public Builder() {
            // Presetting the type means builder() results and Jackson-created builders start as
            // winter hiking tracks without the caller setting it.
            type(OoiType.WINTER_HIKING_TRACK);
        }

        public Builder(WinterHikingTrack source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public WinterHikingTrack build() {
            return new WinterHikingTrack(this);
        }
    }
}
