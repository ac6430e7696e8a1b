package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * This class holds configuration information of one elevation profile mode.
 */
@JsonDeserialize(builder = ElevationProfileModeConfig.Builder.class)
public class ElevationProfileModeConfig {

    /**
     * The different types of values that are coming from and into the different elevation profile modes
     */
    public enum Type {

        /**
         * JSON names Jackson maps to each value type. mRawValue holds the same strings for use
         * outside Jackson.
         */
        @JsonProperty("interval")
        INTERVAL("interval"),
        @JsonProperty("text")
        TEXT("text");

        public final String mRawValue;

        Type(String mRawValue) {
            this.mRawValue = mRawValue;
        }
    }

    /**
     * The different unit types to be used for values that are coming from and into the different elevation profile modes
     */
    public enum Unit {
        @JsonProperty("degree")
        DEGREE("degree"),
        @JsonProperty("cm")
        CENTIMETER("cm"),
        @JsonProperty("percent")
        PERCENT("percent");

        public final String mRawValue;

        Unit(String mRawValue) {
            this.mRawValue = mRawValue;
        }
    }

    /**
     * The name reuses ElevationProfileMode.Name, so a config and a mode carry the same JSON names
     * for the same mode. This class has no isValid(), and any object field may be null.
     */
    private final ElevationProfileMode.Name mName;
    private final Type mType;
    private final ElevationProfileModeConfigTooltip mTooltip;
    private final Unit mUnit;
    private final List<ElevationProfileModeConfigValue> mValues;
    /**
     * A primitive int, so a missing proLevel becomes 0.
     */
    private final int mProLevel;

    /**
     * @return a newly created {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Elevation profile mode, same as in ElevationProfileMode.getName()
     */
    public ElevationProfileMode.Name getName() {
        return mName;
    }

    /**
     * The pro level of this elevation profile mode.
     */
    public int getProLevel() {
        return mProLevel;
    }

    /**
     * Tooltip related infos
     */
    public ElevationProfileModeConfigTooltip getTooltip() {
        return mTooltip;
    }

    /**
     * The type of the values this mode can receive or send
     */
    public Type getType() {
        return mType;
    }

    /**
     * The unit of the values this mode can receive or send
     */
    public Unit getUnit() {
        return mUnit;
    }

    /**
     * All possible values of this mode
     */
    public List<ElevationProfileModeConfigValue> getValues() {
        // Returns the list stored at construction, the result of CollectionUtils.safeCopy. No
        // further copy is made on each call.
        return mValues;
    }

    /**
     * @return a newly created {@link Builder} instance with all fields copied over from
     *      this {@link ElevationProfileModeConfig} instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder class to create {@link ElevationProfileModeConfig} objects.
     */
    public static final class Builder {

        private ElevationProfileMode.Name mName;
        private int mProLevel;
        private ElevationProfileModeConfigTooltip mTooltip;
        private Type mType;
        private Unit mUnit;
        private List<ElevationProfileModeConfigValue> mValues;

        /**
         * @param name elevation profile mode, same as in ElevationProfileMode.getName()
         * @return this {@link Builder} instance.
         */
        @JsonProperty("name")
        public Builder name(ElevationProfileMode.Name name) {
            mName = name;
            return this;
        }

        /**
         * @param proLevel the pro level of this elevation profile mode.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("proLevel")
        public Builder proLevel(int proLevel) {
            mProLevel = proLevel;
            return this;
        }

        /**
         * @param tooltip tooltip related infos
         * @return this {@link Builder} instance.
         */
        @JsonProperty("tooltip")
        public Builder tooltip(ElevationProfileModeConfigTooltip tooltip) {
            mTooltip = tooltip;
            return this;
        }

        /**
         * @param type the type of the values this mode can receive or send
         * @return this {@link Builder} instance.
         */
        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }

        /**
         * @param unit the unit of the values this mode can receive or send
         * @return this {@link Builder} instance.
         */
        @JsonProperty("unit")
        public Builder unit(Unit unit) {
            mUnit = unit;
            return this;
        }

        /**
         * @param values all possible values of this mode
         * @return this {@link Builder} instance.
         */
        @JsonProperty("values")
        public Builder values(List<ElevationProfileModeConfigValue> values) {
            // Stores the caller's list reference as is. Changes the caller makes to that list
            // before build() are seen when build() runs.
            mValues = values;
            return this;
        }

        /**
         * Create a new {@link Builder} instance.
         */
        public Builder() {
        }

        /**
         * @return a new {@link ElevationProfileModeConfig} instance.
         */
        public ElevationProfileModeConfig build() {
            return new ElevationProfileModeConfig(this);
        }

        public Builder(ElevationProfileModeConfig elevationProfileModeConfig) {
            mName = elevationProfileModeConfig.mName;
            mType = elevationProfileModeConfig.mType;
            mTooltip = elevationProfileModeConfig.mTooltip;
            mUnit = elevationProfileModeConfig.mUnit;
            // The values list goes through CollectionUtils.safeCopy, as in the private
            // constructor, instead of taking the source's field directly. All other fields are
            // assigned directly.
            mValues = CollectionUtils.safeCopy(elevationProfileModeConfig.mValues);
            mProLevel = elevationProfileModeConfig.mProLevel;
        }
    }

    private ElevationProfileModeConfig(Builder builder) {
        mName = builder.mName;
        mType = builder.mType;
        mTooltip = builder.mTooltip;
        mUnit = builder.mUnit;
        // Only the values list passes through CollectionUtils.safeCopy. The tooltip is assigned as
        // is, so the built config and the builder hold the same tooltip object.
        mValues = CollectionUtils.safeCopy(builder.mValues);
        mProLevel = builder.mProLevel;
    }
}
