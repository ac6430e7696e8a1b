/*
 * Represents an accessibility report as a detailed Ooi with no fields beyond the inherited ones.
 * Jackson builds it through Builder, whose constructor presets the ACCESSIBILITY_REPORT type.
 * apply hands the report to the detailed-content action's handler for this class, and newBuilder
 * starts a builder from it so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An accessibility report.
 */
@JsonDeserialize(builder = AccessibilityReport.Builder.class)
public class AccessibilityReport extends Ooi implements OoiDetailed {

    private AccessibilityReport(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type picks the OoiDetailedAction overload for accessibility reports.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link AccessibilityReport}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, AccessibilityReport> implements OoiDetailedBuilder<Builder, AccessibilityReport> {

        public Builder() {
            // Preset so a report built in code carries its type without a separate type call.
            type(OoiType.ACCESSIBILITY_REPORT);
        }

        public Builder(AccessibilityReport source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public AccessibilityReport build() {
            return new AccessibilityReport(this);
        }
    }
}
