/*
 * Pairs each searchable content type with its wire string, held both in a Jackson annotation and
 * in mRawValue. from maps a raw string back to a constant without going through Jackson.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The content types a search can be limited to.
 */
public enum SearchType {
    @JsonProperty("tour") TOUR("tour"),
    @JsonProperty("poi") POI("poi"),
    @JsonProperty("hut") HUT("hut"),
    @JsonProperty("lodging") LODGING("lodging"),
    @JsonProperty("gastronomy") GASTRONOMY("gastronomy"),
    @JsonProperty("webcam") WEBCAM("webcam"),
    @JsonProperty("event") EVENT("event"),
    @JsonProperty("offer") OFFER("offer"),
    @JsonProperty("story") STORY("story"),
    @JsonProperty("skiresort") SKIRESORT("skiresort"),
    @JsonProperty("literature") LITERATURE("literature"),
    @JsonProperty("basket") BASKET("basket"),
    @JsonProperty("user") USER("user"),
    @JsonProperty("guide") GUIDE("guide"),
    @JsonProperty("organization") ORGANIZATION("organization"),
    @JsonProperty("region") REGION("region"),
    @JsonProperty("facility") FACILITY("facility"),
    @JsonProperty("task") TASK("task"),
    @JsonProperty("condition") CONDITION("condition"),
    @JsonProperty("challenge") CHALLENGE("challenge"),
    @JsonProperty("socialGroup") SOCIAL_GROUP("socialGroup");

    public final String mRawValue;

    SearchType(String rawValue) {
        mRawValue = rawValue;
    }

    /** Exact match on the raw value; null when nothing matches. */
    public static SearchType from(String rawValue) {
        // Case-sensitive linear scan: "socialGroup" yields SOCIAL_GROUP, but "socialgroup" or null
        // yields null, so callers must handle a null result.
        for (SearchType it : values()) {
            if (it.mRawValue.equals(rawValue)) {
                return it;
            }
        }
        return null;
    }
}
