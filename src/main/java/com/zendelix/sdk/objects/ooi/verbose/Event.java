/*
 * Represents an event as a detailed Ooi with only inherited fields. Jackson builds it through
 * Builder, which presets the EVENT type. apply routes it to the detailed-content action's handler
 * for events, and newBuilder copies it into a new builder.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An event.
 */
@JsonDeserialize(builder = Event.Builder.class)
public class Event extends Ooi implements OoiDetailed {

    private Event(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type Event decides which handle overload runs.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Event}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Event> implements OoiDetailedBuilder<Builder, Event> {

        public Builder() {
            // Preset so events built in code report their type without a type call.
            type(OoiType.EVENT);
        }

        public Builder(Event source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Event build() {
            return new Event(this);
        }
    }
}
