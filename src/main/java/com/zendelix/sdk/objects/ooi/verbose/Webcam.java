/*
 * Defines the webcam object, an Ooi with no fields of its own, made only through its nested
 * Builder, which Jackson also uses to read JSON. The no-arg Builder presets type WEBCAM, and
 * newBuilder copies a webcam back into a Builder.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A webcam.
 */
@JsonDeserialize(builder = Webcam.Builder.class)
public class Webcam extends Ooi implements OoiDetailed {

    private Webcam(Builder builder) {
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
     * Builder of {@link Webcam}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Webcam> implements OoiDetailedBuilder<Builder, Webcam> {

        /**
         * builder() and Jackson both use this constructor, so a webcam they produce starts with
         * type WEBCAM.
         */
        public Builder() {
            type(OoiType.WEBCAM);
        }

        public Builder(Webcam source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Webcam build() {
            return new Webcam(this);
        }
    }
}
