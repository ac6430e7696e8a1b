/*
 * Cannot be instantiated; its ParameterName enum gives each search parameter the raw query-string
 * name returned by getRawValue(), for example "area" for the bounding box.
 */
package com.zendelix.sdk.api.search;

/** Parameters of the content search. */
public final class SearchQuery {

    private SearchQuery() {
    }

    public enum ParameterName {
        QUERY("q"),
        TYPE("type"),
        CATEGORY("category"),
        BOUNDING_BOX("area"),
        REGIONS("regions"),
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus");

        private final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }

        public String getRawValue() {
            return mRawValue;
        }
    }
}
