/*
 * Gives a concrete, deserializable subtype of Ooi with no fields of its own: everything it stores
 * comes through Ooi and OoiBaseBuilder. The Builder here only supplies the concrete type for the
 * generic base.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;

/**
 * A reference to another content object of any type, with its id, type and title.
 */
@JsonDeserialize(builder = RelatedOoi.Builder.class)
public class RelatedOoi extends Ooi {

    private RelatedOoi(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link RelatedOoi}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, RelatedOoi> {

        public Builder() {
        }

        public Builder(RelatedOoi source) {
            super(source);
        }

        /**
         * Returning this typed as Builder is what the base class's self() contract needs, so calls
         * through the base keep the concrete builder type.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public RelatedOoi build() {
            return new RelatedOoi(this);
        }
    }
}
