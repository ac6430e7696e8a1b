/*
 * Defines the social group object, an Ooi subtype with no fields of its own, created only through
 * the nested Builder that Jackson also uses for JSON. A new Builder presets type SOCIAL_GROUP;
 * newBuilder copies an existing group back into a Builder for changes.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A social group.
 */
@JsonDeserialize(builder = SocialGroup.Builder.class)
public class SocialGroup extends Ooi implements OoiDetailed {

    /**
     * Private: only Builder.build() creates instances, handing the builder to Ooi's constructor to
     * fill the base fields.
     */
    private SocialGroup(Builder builder) {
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
     * Builder of {@link SocialGroup}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, SocialGroup> implements OoiDetailedBuilder<Builder, SocialGroup> {

        public Builder() {
            type(OoiType.SOCIAL_GROUP);
        }

        public Builder(SocialGroup source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SocialGroup build() {
            return new SocialGroup(this);
        }
    }
}
