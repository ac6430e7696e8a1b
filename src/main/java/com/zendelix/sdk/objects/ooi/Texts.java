/*
 * Groups the long description and the risk, weather and reachability texts of a content object
 * into one immutable value. Jackson creates a Builder, feeds each JSON key into its annotated
 * setter and calls build(). newBuilder() seeds a new Builder from an existing instance, so one
 * text can be changed on a copy. Every text is optional and stays null when its key is missing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * The texts of a content object.
 */
@JsonDeserialize(builder = Texts.Builder.class)
public class Texts {

    /**
     * The field and getter use Long, but the builder setter is named longText because long is a
     * Java keyword and cannot be a method name.
     */
    private final String mLong;
    private final String mRiskDescription;
    private final String mWeatherDescription;
    private final String mReachabilityText;

    private Texts(Builder builder) {
        mLong = builder.mLong;
        mRiskDescription = builder.mRiskDescription;
        mWeatherDescription = builder.mWeatherDescription;
        mReachabilityText = builder.mReachabilityText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLong() {
        return mLong;
    }

    public String getRiskDescription() {
        return mRiskDescription;
    }

    public String getWeatherDescription() {
        return mWeatherDescription;
    }

    public String getReachabilityText() {
        return mReachabilityText;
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
     * Builder of {@link Texts}.
     */
    public static final class Builder {

        private String mLong;
        private String mRiskDescription;
        private String mWeatherDescription;
        private String mReachabilityText;

        public Builder() {
        }

        public Builder(Texts source) {
            mLong = source.mLong;
            mRiskDescription = source.mRiskDescription;
            mWeatherDescription = source.mWeatherDescription;
            mReachabilityText = source.mReachabilityText;
        }

        /**
         * The annotation is what binds the JSON key long to this method. Jackson's builder support
         * would otherwise only consider methods prefixed with "with", and none of the names here
         * match that.
         */
        @JsonProperty("long")
        public Builder longText(String longText) {
            mLong = longText;
            return this;
        }

        @JsonProperty("riskDescription")
        public Builder riskDescription(String riskDescription) {
            mRiskDescription = riskDescription;
            return this;
        }

        @JsonProperty("weatherDescription")
        public Builder weatherDescription(String weatherDescription) {
            mWeatherDescription = weatherDescription;
            return this;
        }

        @JsonProperty("reachabilityText")
        public Builder reachabilityText(String reachabilityText) {
            mReachabilityText = reachabilityText;
            return this;
        }

        public Texts build() {
            return new Texts(this);
        }
    }
}
