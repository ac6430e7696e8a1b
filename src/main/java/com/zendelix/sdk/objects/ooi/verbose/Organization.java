/*
 * Organization is a detailed object that adds nothing to Ooi's fields; Organization.Builder marks
 * new builders with the ORGANIZATION type, supplies the self type for inherited setters and serves
 * Jackson when reading JSON. apply sends the object to the visitor's Organization overload.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An organization.
 */
@JsonDeserialize(builder = Organization.Builder.class)
public class Organization extends Ooi implements OoiDetailed {

    private Organization(Builder builder) {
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
     * Builder of {@link Organization}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Organization> implements OoiDetailedBuilder<Builder, Organization> {

        /**
         * Only this constructor sets the type, so builders Jackson creates start as ORGANIZATION,
         * while a copy from newBuilder() takes its type from super(source).
         */
        public Builder() {
            type(OoiType.ORGANIZATION);
        }

        public Builder(Organization source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Organization build() {
            return new Organization(this);
        }
    }
}
