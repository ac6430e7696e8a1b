/*
 * Lists the label values a JSON payload may carry; Jackson maps each @JsonProperty string to its
 * constant, and mRawValue keeps the same string for code that needs it.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A label shown on content, users and sources.
 */
public enum Label {
    @JsonProperty("verified") VERIFIED("verified"),
    @JsonProperty("premium") PREMIUM("premium"),
    @JsonProperty("pro") PRO("pro"),
    @JsonProperty("proPlus") PRO_PLUS("proPlus"),
    @JsonProperty("question") QUESTION("question"),
    @JsonProperty("answer") ANSWER("answer");

    public final String mRawValue;

    Label(String rawValue) {
        mRawValue = rawValue;
    }
}
