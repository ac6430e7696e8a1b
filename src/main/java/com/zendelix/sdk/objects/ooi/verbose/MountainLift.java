/*
 * MountainLift is a detailed object whose whole state lives in Ooi; MountainLift.Builder fixes the
 * MOUNTAIN_LIFT type, is used by Jackson for JSON, and its build() passes the builder to the
 * private constructor. apply routes the lift to the visitor's MountainLift handler.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A mountain lift.
 */
@JsonDeserialize(builder = MountainLift.Builder.class)
public class MountainLift extends Ooi implements OoiDetailed {

    private MountainLift(Builder builder) {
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
     * Builder of {@link MountainLift}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, MountainLift> implements OoiDetailedBuilder<Builder, MountainLift> {

        public Builder() {
            type(OoiType.MOUNTAIN_LIFT);
        }

        public Builder(MountainLift source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public MountainLift build() {
            // Each call creates a separate MountainLift from the builder's current values, so one
            // builder can yield several lifts.
            return new MountainLift(this);
        }
    }
}
