/*
 * Describes a base map offered by a project: its name, two feature keys, the preselected and
 * offline-license flags, and its lists of styles and overlays. Jackson fills the builder from JSON
 * properties of the same names, and build hands it to the private constructor, which passes both
 * lists through CollectionUtils.safeCopy. getStyleWithName and getOverlayWithName iterate those
 * stored lists directly, so a null list there would throw NullPointerException. newBuilder goes
 * the other way to produce an edited copy.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A base map of the project with its style variants and overlays; features name what must be unlocked.
 */
@JsonDeserialize(builder = BaseMap.Builder.class)
public class BaseMap {

    public enum Source {
        @JsonProperty("oac") OAC("oac"),
        @JsonProperty("osm") OSM("osm"),
        @JsonProperty("custom") CUSTOM("custom");

        public final String mRawValue;

        Source(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final String mName;
    private final String mProFeature;
    private final String mPayFeature;
    /**
     * The builder's booleans default to false, so JSON without preselected or offlineLicense
     * yields false rather than an error.
     */
    private final boolean mPreselected;
    private final boolean mOfflineLicense;
    private final List<BaseMapStyle> mStyles;
    private final List<BaseMapOverlay> mOverlays;

    private BaseMap(Builder builder) {
        mName = builder.mName;
        mProFeature = builder.mProFeature;
        mPayFeature = builder.mPayFeature;
        mPreselected = builder.mPreselected;
        mOfflineLicense = builder.mOfflineLicense;
        mStyles = CollectionUtils.safeCopy(builder.mStyles);
        mOverlays = CollectionUtils.safeCopy(builder.mOverlays);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return mName;
    }

    public String getProFeature() {
        return mProFeature;
    }

    public String getPayFeature() {
        return mPayFeature;
    }

    public boolean isPreselected() {
        return mPreselected;
    }

    /** Whether the map is licensed for offline use, whoever saves it. */
    public boolean hasOfflineLicense() {
        return mOfflineLicense;
    }

    public List<BaseMapStyle> getStyles() {
        return mStyles;
    }

    public List<BaseMapOverlay> getOverlays() {
        return mOverlays;
    }

    /**
     * Linear scan that returns the first overlay whose name is identical, and == suffices because
     * enum constants are singletons. With duplicates only the first counts, and no match gives
     * null. Passing null matches the first overlay whose name is null, such as one built without
     * overlayName.
     */
    public BaseMapOverlay getOverlayWithName(BaseMapOverlay.Name name) {
        for (BaseMapOverlay overlay : mOverlays) {
            if (overlay.getOverlayName() == name) {
                return overlay;
            }
        }
        return null;
    }

    /**
     * Same scan over the styles. With styles [summer, winter], WINTER returns the second entry and
     * SATELLITE returns null.
     */
    public BaseMapStyle getStyleWithName(BaseMapStyle.Name name) {
        for (BaseMapStyle style : mStyles) {
            if (style.getStyleName() == name) {
                return style;
            }
        }
        return null;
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
     * Builder of {@link BaseMap}.
     */
    public static final class Builder {

        private String mName;
        private String mProFeature;
        private String mPayFeature;
        private boolean mPreselected;
        private boolean mOfflineLicense;
        private List<BaseMapStyle> mStyles;
        private List<BaseMapOverlay> mOverlays;

        public Builder() {
        }

        public Builder(BaseMap source) {
            mName = source.mName;
            mProFeature = source.mProFeature;
            mPayFeature = source.mPayFeature;
            mPreselected = source.mPreselected;
            mOfflineLicense = source.mOfflineLicense;
            mStyles = CollectionUtils.safeCopy(source.mStyles);
            mOverlays = CollectionUtils.safeCopy(source.mOverlays);
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("proFeature")
        public Builder proFeature(String proFeature) {
            mProFeature = proFeature;
            return this;
        }

        @JsonProperty("payFeature")
        public Builder payFeature(String payFeature) {
            mPayFeature = payFeature;
            return this;
        }

        @JsonProperty("preselected")
        public Builder preselected(boolean preselected) {
            mPreselected = preselected;
            return this;
        }

        @JsonProperty("offlineLicense")
        public Builder offlineLicense(boolean offlineLicense) {
            mOfflineLicense = offlineLicense;
            return this;
        }

        @JsonProperty("styles")
        public Builder styles(List<BaseMapStyle> styles) {
            // Keeps the caller's list until build, when the constructor applies
            // CollectionUtils.safeCopy.
            mStyles = styles;
            return this;
        }

        @JsonProperty("overlays")
        public Builder overlays(List<BaseMapOverlay> overlays) {
            mOverlays = overlays;
            return this;
        }

        public BaseMap build() {
            return new BaseMap(this);
        }
    }
}
