/*
 * Defines the snow-shoeing track object, an Ooi with no added fields built only through its nested
 * Builder, which Jackson uses to read it from JSON. A fresh Builder carries type
 * SNOW_SHOEING_TRACK, and apply dispatches the track to an OoiDetailedAction.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A snow-shoeing track.
 */
@JsonDeserialize(builder = SnowShoeingTrack.Builder.class)
public class SnowShoeingTrack extends Ooi implements OoiDetailed {

    private SnowShoeingTrack(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * This class declares no setters, so a changed track is made by editing the Builder returned
     * here and calling build().
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link SnowShoeingTrack}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, SnowShoeingTrack> implements OoiDetailedBuilder<Builder, SnowShoeingTrack> {

        public Builder() {
            type(OoiType.SNOW_SHOEING_TRACK);
        }

        public Builder(SnowShoeingTrack source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SnowShoeingTrack build() {
            return new SnowShoeingTrack(this);
        }
    }
}
