/*
 * Describes one legend group of a map as an immutable value that Jackson builds from JSON through
 * MapLegendBlock.Builder, calling the @JsonProperty-named setters and then build(). The two nested
 * enums map JSON strings to constants both through their @JsonProperty names and through a
 * from(String) lookup on mRawValue. isValid() is the only check and runs after construction, so
 * build() itself accepts any combination of fields, including nulls. newBuilder() copies an
 * instance back into a builder for making edited copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A group of {@link MapLegendValue}s
 */
@JsonDeserialize(builder = MapLegendBlock.Builder.class)
public class MapLegendBlock implements Validatable {

    /**
     * The block's display type
     */
    public enum Display {

        /**
         * Draw in a smaller version
         */
        @JsonProperty("dense")
        DENSE("dense"),

        /**
         * Draw in a verbose version
         */
        @JsonProperty("verbose")
        VERBOSE("verbose");

        public final String mRawValue;

        Display(String value) {
            mRawValue = value;
        }

        /**
         * Linear, case-sensitive scan of values(); from("dense") gives DENSE, while from("Dense"),
         * an unknown string or null gives null, since mRawValue.equals(null) is false.
         */
        public static Display from(String value) {
            for (Display it : values()) {
                if (it.mRawValue.equals(value)) {
                    return it;
                }
            }

            return null;
        }

    }

    /**
     * The block's group type
     */
    public enum Type {

        /**
         * A continual range
         */
        @JsonProperty("interval")
        INTERVAL("interval"),

        /**
         * A discrete value
         */
        @JsonProperty("text")
        TEXT("text");

        public final String mRawValue;

        Type(String value) {
            mRawValue = value;
        }

        /**
         * Works like Display.from: from("interval") gives INTERVAL, and any non-matching text,
         * including null, gives null rather than an exception.
         */
        public static Type from(String value) {
            for (Type it : values()) {
                if (it.mRawValue.equals(value)) {
                    return it;
                }
            }

            return null;
        }

    }

    private final String mName;
    private final Type mType;
    private final Display mDisplay;
    private final MapLegendTooltip mTooltip;
    private final String mIcon;
    private final String mTitle;
    private final String mUnit;
    /**
     * Primitive, so a block built without digits(...), or from JSON lacking the key, holds 0;
     * isValid() does not check it.
     */
    private final int mDigits;
    /**
     * Holds the exact list reference handed to the builder, because neither values(...) nor the
     * constructor makes a copy.
     */
    private final List<MapLegendValue> mValues;

    /**
     * Returns a new {@link MapLegendBlock.Builder} instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The block's identifier
     */
    public String getName() {
        return mName;
    }

    /**
     * Optionally the type of this block
     */
    public Type getType() {
        return mType;
    }

    /**
     * Optionally the display type of this block
     */
    public Display getDisplay() {
        return mDisplay;
    }

    /**
     * Optionally the tooltip to display
     */
    public MapLegendTooltip getTooltip() {
        return mTooltip;
    }

    /**
     * The icon to display
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * Optionally the block's title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Optionally the block's unit
     */
    public String getUnit() {
        return mUnit;
    }

    /**
     * And the block's digits
     */
    public int getDigits() {
        return mDigits;
    }

    /**
     * The actual values
     */
    public List<MapLegendValue> getValues() {
        return mValues;
    }

    @Override
    public boolean isValid() {
        // Requires name, icon and unit to be non-null and values to hold at least one entry; type,
        // display, tooltip, title and digits are not checked. For example, a block with every
        // field but unit set returns false, and so does one whose values list is empty.
        return mName != null && mIcon != null && mUnit != null && (mValues != null && mValues.size() > 0);
    }

    /**
     * Returns a new builder instance based on this instance
     *
     * @return a new builder instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * {@link MapLegendBlock} builder.
     */
    @SuppressWarnings({"NullableProblems", "unused"})
    public static final class Builder {

        private String mName;
        private MapLegendBlock.Type mType;
        private MapLegendBlock.Display mDisplay;
        private MapLegendTooltip mTooltip;
        private String mIcon;
        private String mTitle;
        private String mUnit;
        private int mDigits;
        private List<MapLegendValue> mValues;

        // Jackson uses this no-argument constructor when it deserializes through the builder.
        public Builder() {
        }

        // Copies each field from the given block; values go through CollectionUtils.safe, while
        // every other reference is shared with the source block.
        public Builder(MapLegendBlock mapLegendBlock) {
            this.mName = mapLegendBlock.mName;
            this.mType = mapLegendBlock.mType;
            this.mDisplay = mapLegendBlock.mDisplay;
            this.mTooltip = mapLegendBlock.mTooltip;
            this.mIcon = mapLegendBlock.mIcon;
            this.mTitle = mapLegendBlock.mTitle;
            this.mUnit = mapLegendBlock.mUnit;
            this.mDigits = mapLegendBlock.mDigits;
            this.mValues = CollectionUtils.safe(mapLegendBlock.mValues);
        }

        @JsonProperty("name")
        public MapLegendBlock.Builder name(String name) {
            this.mName = name;
            return this;
        }

        @JsonProperty("type")
        public MapLegendBlock.Builder type(MapLegendBlock.Type type) {
            this.mType = type;
            return this;
        }

        @JsonProperty("display")
        public MapLegendBlock.Builder display(MapLegendBlock.Display display) {
            this.mDisplay = display;
            return this;
        }

        @JsonProperty("tooltip")
        public MapLegendBlock.Builder tooltip(MapLegendTooltip tooltip) {
            this.mTooltip = tooltip;
            return this;
        }

        @JsonProperty("icon")
        public MapLegendBlock.Builder icon(String icon) {
            this.mIcon = icon;
            return this;
        }

        @JsonProperty("title")
        public MapLegendBlock.Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("unit")
        public MapLegendBlock.Builder unit(String unit) {
            this.mUnit = unit;
            return this;
        }

        @JsonProperty("digits")
        public MapLegendBlock.Builder digits(int digits) {
            this.mDigits = digits;
            return this;
        }

        @JsonProperty("values")
        public MapLegendBlock.Builder values(List<MapLegendValue> values) {
            // Stores the list reference as given; a null or empty list still builds but makes
            // isValid() return false.
            this.mValues = values;
            return this;
        }

        /**
         * Returns a {@link MapLegendBlock} built from the parameters previously set.
         *
         * @return a {@link MapLegendBlock} built with parameters of this {@link MapLegendBlock.Builder}
         */
        public MapLegendBlock build() {
            // Performs no validation; call isValid() on the result when the required fields
            // matter.
            return new MapLegendBlock(this);
        }
    }

    private MapLegendBlock(Builder builder) {
        this.mName = builder.mName;
        this.mType = builder.mType;
        this.mDisplay = builder.mDisplay;
        this.mTooltip = builder.mTooltip;
        this.mIcon = builder.mIcon;
        this.mTitle = builder.mTitle;
        this.mUnit = builder.mUnit;
        this.mDigits = builder.mDigits;
        this.mValues = builder.mValues;
    }

}
