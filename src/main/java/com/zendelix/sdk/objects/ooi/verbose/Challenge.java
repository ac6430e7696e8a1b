/*
 * Represents a challenge as a detailed Ooi with no fields of its own. Jackson builds it through
 * Builder, which presets the CHALLENGE type. apply routes it to the detailed-content action's
 * handler for challenges, and newBuilder copies the inherited fields into a fresh builder.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A challenge.
 */
@JsonDeserialize(builder = Challenge.Builder.class)
public class Challenge extends Ooi implements OoiDetailed {

    private Challenge(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type Challenge decides which handle overload runs.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Challenge}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Challenge> implements OoiDetailedBuilder<Builder, Challenge> {

        public Builder() {
            // Preset so a challenge built in code reports its type without a type call.
            type(OoiType.CHALLENGE);
        }

        public Builder(Challenge source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Challenge build() {
            return new Challenge(this);
        }
    }
}
