package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * This class bundles values for one elevation profile mode.
 */
@JsonDeserialize(builder = ElevationProfileMode.Builder.class)
public class ElevationProfileMode implements Validatable {

    /**
     * All currently supported modes for the elevation profiles.
     */
    public enum Name {

        /**
         * These JSON names are what Jackson reads for the name property. They equal mRawValue,
         * which from() uses for lookup outside Jackson.
         */
        @JsonProperty("track")
        TRACK("track"),
        @JsonProperty("tour")
        TOUR("tour"),
        @JsonProperty("snowdepth")
        SNOW_DEPTH("snowdepth"),
        @JsonProperty("gradient")
        GRADIENT("gradient"),
        @JsonProperty("gradient_steep")
        GRADIENT_STEEP("gradient_steep"),
        @JsonProperty("gradient_flat")
        GRADIENT_FLAT("gradient_flat");

        public final String mRawValue;

        Name(String mRawValue) {
            this.mRawValue = mRawValue;
        }

        /**
         * @param rawValue The raw String value of the elevation profile mode
         * @return the matching enum value or null
         */
        public static Name from(String rawValue) {
            // Linear, case-sensitive scan over all six constants, so "Track" returns null. A null
            // or unrecognised rawValue matches nothing, because equals(null) is false, and also
            // yields null.
            for (Name name : Name.values()) {
                if (name.mRawValue.equals(rawValue)) {
                    return name;
                }
            }
            return null;
        }
    }

    private final Name mName;
    private final String mTitle;
    private final String mIcon;
    private final String mHelpKey;
    /**
     * A primitive int, so a missing proLevel becomes 0 rather than null. isValid() does not check
     * it.
     */
    private final int mProLevel;

    /**
     * @return a newly created {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns true if the mode name is one of the gradient modes.
     */
    @JsonIgnore
    public Boolean isGradientMode() {
        // Three of the six names count as gradient modes. A null name returns false, so the boxed
        // Boolean is never null. @JsonIgnore keeps this derived flag out of JSON.
        return mName == Name.GRADIENT || mName == Name.GRADIENT_FLAT || mName == Name.GRADIENT_STEEP;
    }

    /**
     * Key for online help for this elevation profile mode.
     */
    public String getHelpKey() {
        return mHelpKey;
    }

    /**
     * Name of font icon for this elevation profile mode.
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * The name of the elevation profile mode.
     */
    public Name getName() {
        return mName;
    }

    /**
     * The pro level of this elevation profile mode.
     */
    public int getProLevel() {
        return mProLevel;
    }

    /**
     * Human-readable title of the elevation profile mode.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Return {@code true} if this object contains all mandatory fields.
     */
    @Override
    public boolean isValid() {
        // Name, icon, title and helpKey must all be set. proLevel always passes, since 0 is
        // indistinguishable from an absent value.
        return (mName != null && mIcon != null && mTitle != null && mHelpKey != null);
    }

    /**
     * @return a newly created {@link Builder} instance with all fields copied over from
     *      this {@link ElevationProfileMode} instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder class to create {@link ElevationProfileMode} objects.
     */
    public static final class Builder {

        private Name mName;
        private String mTitle;
        private String mIcon;
        private String mHelpKey;
        private int mProLevel;

        /**
         * @param name the name of the elevation profile mode.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("name")
        public Builder name(Name name) {
            mName = name;
            return this;
        }

        /**
         * @param title human-readable title of the elevation profile mode.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * @param icon name of font icon for this elevation profile mode.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("icon")
        public Builder icon(String icon) {
            mIcon = icon;
            return this;
        }

        /**
         * @param helpKey key for online help for this elevation profile mode.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("helpKey")
        public Builder helpKey(String helpKey) {
            mHelpKey = helpKey;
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
         * Create a new {@link Builder} instance.
         */
        public Builder() {
        }

        /**
         * @return a new {@link ElevationProfileMode} instance.
         */
        public ElevationProfileMode build() {
            // build() does not call isValid(), so a mode missing mandatory fields is still
            // created.
            return new ElevationProfileMode(this);
        }

        /**
         * Copies all five fields. Enums, Strings and the int are immutable, so the new builder
         * shares no mutable state with the source.
         */
        public Builder(ElevationProfileMode elevationProfileMode) {
            mName = elevationProfileMode.mName;
            mTitle = elevationProfileMode.mTitle;
            mIcon = elevationProfileMode.mIcon;
            mHelpKey = elevationProfileMode.mHelpKey;
            mProLevel = elevationProfileMode.mProLevel;
        }
    }

    private ElevationProfileMode(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mIcon = builder.mIcon;
        mHelpKey = builder.mHelpKey;
        mProLevel = builder.mProLevel;
    }
}
