package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How content without a translation into the user language is shown.
 */
public enum TranslationPreference {
    @JsonProperty("showAll") SHOW_ALL("showAll"),
    @JsonProperty("hideUntranslated") HIDE_UNTRANSLATED("hideUntranslated");

    public final String mRawValue;

    TranslationPreference(String rawValue) {
        mRawValue = rawValue;
    }
}
