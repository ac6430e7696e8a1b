/*
 * Describes one map overlay: its enum name, a gating feature key, flags for activity, weather,
 * legend and offline use, and two lists of BaseMapStyle names. isAvailableOnMapStyle treats an
 * empty style list as every style, while isDefaultActiveOnMapStyle needs an explicit entry, so the
 * two lists follow opposite empty-list rules. Instances come from JSON or code through the
 * builder, whose lists the constructor stores via CollectionUtils.safeCopy.
 * BaseMap.getOverlayWithName and BaseMapStyle's specific overlay list are where these objects are
 * looked up again.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * An overlay of a base map and the styles it is shown on (all styles when none are listed).
 */
@JsonDeserialize(builder = BaseMapOverlay.Builder.class)
public class BaseMapOverlay {

    /**
     * Multi-word names use camelCase on the wire, e.g. contourLines maps to CONTOUR_LINES.
     * mRawValue must match the annotation for each constant.
     */
    public enum Name {
        @JsonProperty("hiking") HIKING("hiking"),
        @JsonProperty("cycling") CYCLING("cycling"),
        @JsonProperty("mountainbike") MOUNTAINBIKE("mountainbike"),
        @JsonProperty("winter") WINTER("winter"),
        @JsonProperty("slopes") SLOPES("slopes"),
        @JsonProperty("hillshading") HILLSHADING("hillshading"),
        @JsonProperty("contourLines") CONTOUR_LINES("contourLines"),
        @JsonProperty("weatherRain") WEATHER_RAIN("weatherRain"),
        @JsonProperty("weatherSnow") WEATHER_SNOW("weatherSnow"),
        @JsonProperty("avalanche") AVALANCHE("avalanche");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Name mOverlayName;
    private final String mProFeature;
    /**
     * These flags are false when the JSON omits them, because the builder's setter is then never
     * called.
     */
    private final boolean mActivity;
    private final boolean mWeather;
    private final boolean mWithLegend;
    private final boolean mAvailableForOffline;
    /**
     * Styles the overlay can be shown on; an empty list means no restriction.
     */
    private final List<BaseMapStyle.Name> mMapStyles;
    /**
     * Styles on which the overlay starts switched on; an empty list means none, unlike mMapStyles.
     */
    private final List<BaseMapStyle.Name> mDefaultActiveStyles;

    private BaseMapOverlay(Builder builder) {
        mOverlayName = builder.mOverlayName;
        mProFeature = builder.mProFeature;
        mActivity = builder.mActivity;
        mWeather = builder.mWeather;
        mWithLegend = builder.mWithLegend;
        mAvailableForOffline = builder.mAvailableForOffline;
        mMapStyles = CollectionUtils.safeCopy(builder.mMapStyles);
        mDefaultActiveStyles = CollectionUtils.safeCopy(builder.mDefaultActiveStyles);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Name getOverlayName() {
        return mOverlayName;
    }

    public String getProFeature() {
        return mProFeature;
    }

    public boolean isActivity() {
        return mActivity;
    }

    public boolean isWeather() {
        return mWeather;
    }

    public boolean isWithLegend() {
        return mWithLegend;
    }

    public boolean isAvailableForOffline() {
        return mAvailableForOffline;
    }

    public List<BaseMapStyle.Name> getMapStyles() {
        return mMapStyles;
    }

    public List<BaseMapStyle.Name> getDefaultActiveStyles() {
        return mDefaultActiveStyles;
    }

    /**
     * An empty list short-circuits to true, so an overlay with mapStyles [] is available on
     * SUMMER, WINTER, SATELLITE and HYBRID alike, while [winter] makes only WINTER true. isEmpty
     * is called directly, so the list must not be null here.
     */
    public boolean isAvailableOnMapStyle(BaseMapStyle.Name styleName) {
        return mMapStyles.isEmpty() || mMapStyles.contains(styleName);
    }

    /**
     * There is no empty-list shortcut: with [] every style gives false, and with [summer, hybrid]
     * only those two give true. Availability is not checked here, so a caller that needs both must
     * combine this with isAvailableOnMapStyle.
     */
    public boolean isDefaultActiveOnMapStyle(BaseMapStyle.Name styleName) {
        return mDefaultActiveStyles.contains(styleName);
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
     * Builder of {@link BaseMapOverlay}.
     */
    public static final class Builder {

        private Name mOverlayName;
        private String mProFeature;
        private boolean mActivity;
        private boolean mWeather;
        private boolean mWithLegend;
        private boolean mAvailableForOffline;
        private List<BaseMapStyle.Name> mMapStyles;
        private List<BaseMapStyle.Name> mDefaultActiveStyles;

        public Builder() {
        }

        public Builder(BaseMapOverlay source) {
            mOverlayName = source.mOverlayName;
            mProFeature = source.mProFeature;
            mActivity = source.mActivity;
            mWeather = source.mWeather;
            mWithLegend = source.mWithLegend;
            mAvailableForOffline = source.mAvailableForOffline;
            mMapStyles = CollectionUtils.safeCopy(source.mMapStyles);
            mDefaultActiveStyles = CollectionUtils.safeCopy(source.mDefaultActiveStyles);
        }

        @JsonProperty("overlayName")
        public Builder overlayName(Name overlayName) {
            mOverlayName = overlayName;
            return this;
        }

        @JsonProperty("proFeature")
        public Builder proFeature(String proFeature) {
            mProFeature = proFeature;
            return this;
        }

        @JsonProperty("activity")
        public Builder activity(boolean activity) {
            mActivity = activity;
            return this;
        }

        @JsonProperty("weather")
        public Builder weather(boolean weather) {
            mWeather = weather;
            return this;
        }

        @JsonProperty("withLegend")
        public Builder withLegend(boolean withLegend) {
            mWithLegend = withLegend;
            return this;
        }

        @JsonProperty("availableForOffline")
        public Builder availableForOffline(boolean availableForOffline) {
            mAvailableForOffline = availableForOffline;
            return this;
        }

        @JsonProperty("mapStyles")
        public Builder mapStyles(List<BaseMapStyle.Name> mapStyles) {
            // The list is kept as passed until build, so edits to it before build reach the
            // overlay.
            mMapStyles = mapStyles;
            return this;
        }

        @JsonProperty("defaultActiveStyles")
        public Builder defaultActiveStyles(List<BaseMapStyle.Name> defaultActiveStyles) {
            mDefaultActiveStyles = defaultActiveStyles;
            return this;
        }

        public BaseMapOverlay build() {
            return new BaseMapOverlay(this);
        }
    }
}
