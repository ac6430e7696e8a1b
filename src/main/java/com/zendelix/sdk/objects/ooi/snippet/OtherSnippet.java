/*
 * Wraps one map object that is not backend content as an Ooi whose type is preset to OTHER, with
 * its kind-specific payload in an OtherSnippetData. Jackson builds it through the nested Builder,
 * filling the payload from the "data" property, and apply hands it to the snippet action's handler
 * for this class.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A map object that is not backend content (a location, a waypoint, a buddy beacon, ...); its data tells which.
 */
@JsonDeserialize(builder = OtherSnippet.Builder.class)
public class OtherSnippet extends Ooi {

    /**
     * Null when the builder never received data, since Builder() leaves it unset.
     */
    private final OtherSnippetData mData;

    private OtherSnippet(Builder builder) {
        super(builder);
        mData = builder.mData;
    }

    public static Builder builder() {
        return new Builder();
    }

    public OtherSnippetData getData() {
        return mData;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Passes itself with static type OtherSnippet, so overload resolution picks the action's
        // handler for this class.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link OtherSnippet}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, OtherSnippet> {

        private OtherSnippetData mData;

        public Builder() {
            // Presets the type so a snippet built in code reports OTHER without an explicit type
            // call.
            type(OoiType.OTHER);
        }

        public Builder(OtherSnippet source) {
            super(source);
            // Shares the same data instance with the source rather than copying it.
            mData = source.mData;
        }

        @JsonProperty("data")
        public Builder data(OtherSnippetData data) {
            mData = data;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public OtherSnippet build() {
            return new OtherSnippet(this);
        }
    }
}
