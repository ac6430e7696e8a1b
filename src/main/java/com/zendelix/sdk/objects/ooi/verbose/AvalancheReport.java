/*
 * Represents an avalanche report as a detailed Ooi with only inherited fields. Jackson builds it
 * through Builder, which presets the AVALANCHE_REPORT type. apply passes it to the
 * detailed-content action's handler for this class, and newBuilder copies the inherited fields
 * into a new builder for a changed copy.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An avalanche report.
 */
@JsonDeserialize(builder = AvalancheReport.Builder.class)
public class AvalancheReport extends Ooi implements OoiDetailed {

    private AvalancheReport(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Overload resolution on the static type AvalancheReport selects the matching handle
        // method.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link AvalancheReport}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, AvalancheReport> implements OoiDetailedBuilder<Builder, AvalancheReport> {

        public Builder() {
            // Preset so code-built reports carry their type without a type call.
            type(OoiType.AVALANCHE_REPORT);
        }

        public Builder(AvalancheReport source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public AvalancheReport build() {
            return new AvalancheReport(this);
        }
    }
}
