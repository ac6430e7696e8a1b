/*
 * Describes one style variant of a base map: its enum name, a gating feature key, a preselected
 * flag and the overlays tied to this style. Name.from turns a raw string into a constant outside
 * Jackson, using the same strings Jackson reads through the annotations. The builder collects
 * values from JSON or code, and build passes them to the private constructor, which stores the
 * overlay list via CollectionUtils.safeCopy. newBuilder seeds a builder with an existing style to
 * make edited copies.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A style variant of a base map, with the overlays only it offers.
 */
@JsonDeserialize(builder = BaseMapStyle.Builder.class)
public class BaseMapStyle {

    public enum Name {
        @JsonProperty("summer") SUMMER("summer"),
        @JsonProperty("winter") WINTER("winter"),
        @JsonProperty("satellite") SATELLITE("satellite"),
        @JsonProperty("hybrid") HYBRID("hybrid");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

        /** Exact match on the raw value; null when nothing matches. */
        public static Name from(String rawValue) {
            // values() returns a new array on each call, which costs little with four constants.
            // The match is case-sensitive, so "Winter" gives null, and a null argument gives null
            // because equals(null) is false.
            for (Name it : values()) {
                if (it.mRawValue.equals(rawValue)) {
                    return it;
                }
            }
            return null;
        }
    }

    private final Name mStyleName;
    private final String mProFeature;
    /**
     * False when the JSON omits preselected.
     */
    private final boolean mPreselected;
    private final List<BaseMapOverlay> mSpecificOverlays;

    private BaseMapStyle(Builder builder) {
        mStyleName = builder.mStyleName;
        mProFeature = builder.mProFeature;
        mPreselected = builder.mPreselected;
        mSpecificOverlays = CollectionUtils.safeCopy(builder.mSpecificOverlays);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Name getStyleName() {
        return mStyleName;
    }

    public String getProFeature() {
        return mProFeature;
    }

    public boolean isPreselected() {
        return mPreselected;
    }

    public List<BaseMapOverlay> getSpecificOverlays() {
        return mSpecificOverlays;
    }

    @Override
    public boolean equals(Object o) {
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        return OoiUtils.fieldsHash(this);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link BaseMapStyle}.
     */
    public static final class Builder {

        private Name mStyleName;
        private String mProFeature;
        private boolean mPreselected;
        private List<BaseMapOverlay> mSpecificOverlays;

        public Builder() {
        }

        public Builder(BaseMapStyle source) {
            mStyleName = source.mStyleName;
            mProFeature = source.mProFeature;
            mPreselected = source.mPreselected;
            mSpecificOverlays = CollectionUtils.safeCopy(source.mSpecificOverlays);
        }

        @JsonProperty("styleName")
        public Builder styleName(Name styleName) {
            mStyleName = styleName;
            return this;
        }

        @JsonProperty("proFeature")
        public Builder proFeature(String proFeature) {
            mProFeature = proFeature;
            return this;
        }

        @JsonProperty("preselected")
        public Builder preselected(boolean preselected) {
            mPreselected = preselected;
            return this;
        }

        @JsonProperty("specificOverlays")
        public Builder specificOverlays(List<BaseMapOverlay> specificOverlays) {
            // Stores the list reference; CollectionUtils.safeCopy runs only when build calls the
            // constructor.
            mSpecificOverlays = specificOverlays;
            return this;
        }

        public BaseMapStyle build() {
            return new BaseMapStyle(this);
        }
    }
}
