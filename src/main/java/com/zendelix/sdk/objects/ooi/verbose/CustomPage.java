/*
 * Represents a custom page as a detailed Ooi with no fields of its own. Jackson builds it through
 * Builder, which presets the CUSTOM_PAGE type. apply routes the page to the detailed-content
 * action's handler for custom pages, and newBuilder copies the inherited fields into a fresh
 * builder.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A custom page.
 */
@JsonDeserialize(builder = CustomPage.Builder.class)
public class CustomPage extends Ooi implements OoiDetailed {

    private CustomPage(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type CustomPage selects the matching handle overload.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link CustomPage}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, CustomPage> implements OoiDetailedBuilder<Builder, CustomPage> {

        public Builder() {
            // Preset so pages built in code report their type without a type call.
            type(OoiType.CUSTOM_PAGE);
        }

        public Builder(CustomPage source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public CustomPage build() {
            return new CustomPage(this);
        }
    }
}
