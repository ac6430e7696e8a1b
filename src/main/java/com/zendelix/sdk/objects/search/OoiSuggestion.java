/*
 * The Suggestion subclass registered for both the ooi and region type values, adding the OoiType
 * of the suggested object. Its builder presets Type.OOI. Because Jackson also passes the visible
 * type property to the type setter, a region entry ends up with Type.REGION, so readers should
 * check getType rather than assume OOI.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A content object (or, with type REGION, a region) to show.
 */
@JsonDeserialize(builder = OoiSuggestion.Builder.class)
public class OoiSuggestion extends Suggestion {

    private final OoiType mOoiType;

    private OoiSuggestion(Builder builder) {
        super(builder);
        mOoiType = builder.mOoiType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public OoiType getOoiType() {
        return mOoiType;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link OoiSuggestion}.
     */
    public static final class Builder extends Suggestion.BaseBuilder<Builder, OoiSuggestion> {

        private OoiType mOoiType;

        public Builder() {
            type(Type.OOI);
        }

        public Builder(OoiSuggestion source) {
            // The base constructor already copies the shared fields, so only mOoiType is copied
            // here.
            super(source);
            mOoiType = source.mOoiType;
        }

        @JsonProperty("ooiType")
        public Builder ooiType(OoiType ooiType) {
            mOoiType = ooiType;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public OoiSuggestion build() {
            return new OoiSuggestion(this);
        }
    }
}
