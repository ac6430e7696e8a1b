/*
 * KnowledgePage is a detailed object whose state is entirely that of Ooi, filled through the
 * setters OoiBaseBuilder provides. KnowledgePage.Builder marks new builders with the
 * KNOWLEDGE_PAGE type and is what Jackson uses to read one from JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A knowledge page.
 */
@JsonDeserialize(builder = KnowledgePage.Builder.class)
public class KnowledgePage extends Ooi implements OoiDetailed {

    private KnowledgePage(Builder builder) {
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
        // Returns a Builder holding this page's values; build() on it creates a new KnowledgePage
        // rather than changing this one.
        return new Builder(this);
    }

    /**
     * Builder of {@link KnowledgePage}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, KnowledgePage> implements OoiDetailedBuilder<Builder, KnowledgePage> {

        public Builder() {
            type(OoiType.KNOWLEDGE_PAGE);
        }

        public Builder(KnowledgePage source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public KnowledgePage build() {
            return new KnowledgePage(this);
        }
    }
}
