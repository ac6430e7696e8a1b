/*
 * LandingPage is a detailed object with no fields beyond Ooi; all state is set through inherited
 * OoiBaseBuilder setters. Jackson reads it through LandingPage.Builder, which starts with the
 * LANDING_PAGE type, and apply routes it to the visitor's LandingPage handler.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A landing page.
 */
@JsonDeserialize(builder = LandingPage.Builder.class)
public class LandingPage extends Ooi implements OoiDetailed {

    /**
     * Private, so only LandingPage.Builder.build() makes instances; the builder is passed straight
     * to Ooi, as this class has nothing of its own to read from it.
     */
    private LandingPage(Builder builder) {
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
     * Builder of {@link LandingPage}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, LandingPage> implements OoiDetailedBuilder<Builder, LandingPage> {

        public Builder() {
            type(OoiType.LANDING_PAGE);
        }

        public Builder(LandingPage source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public LandingPage build() {
            return new LandingPage(this);
        }
    }
}
