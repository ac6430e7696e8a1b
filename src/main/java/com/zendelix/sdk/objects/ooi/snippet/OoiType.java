/*
 * Gives each kind of backend content one enum constant and its wire string. Jackson reads and
 * writes these through the @JsonProperty on each constant, while request building and hand parsing
 * use mRawValue and from. The two spellings sit side by side, so a new constant needs the same
 * string in its annotation and in its constructor argument, or JSON and from would disagree.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The content types of the backend. mRawValue is the name used in JSON and in request
 * parameters (for example category/tree?type=tour,poi).
 */
public enum OoiType {

    @JsonProperty("tour") TOUR("tour"),
    @JsonProperty("track") TRACK("track"),
    @JsonProperty("poi") POI("poi"),
    @JsonProperty("hut") HUT("hut"),
    @JsonProperty("lodging") LODGING("lodging"),
    @JsonProperty("gastronomy") GASTRONOMY("gastronomy"),
    @JsonProperty("webcam") WEBCAM("webcam"),
    @JsonProperty("region") REGION("region"),
    @JsonProperty("avalancheReport") AVALANCHE_REPORT("avalancheReport"),
    @JsonProperty("accessibilityReport") ACCESSIBILITY_REPORT("accessibilityReport"),
    @JsonProperty("comment") COMMENT("comment"),
    @JsonProperty("condition") CONDITION("condition"),
    @JsonProperty("event") EVENT("event"),
    @JsonProperty("offer") OFFER("offer"),
    @JsonProperty("story") STORY("story"),
    @JsonProperty("skiresort") SKIRESORT("skiresort"),
    @JsonProperty("literature") LITERATURE("literature"),
    @JsonProperty("basket") BASKET("basket"),
    @JsonProperty("user") USER("user"),
    @JsonProperty("guide") GUIDE("guide"),
    @JsonProperty("customPage") CUSTOM_PAGE("customPage"),
    @JsonProperty("landingPage") LANDING_PAGE("landingPage"),
    @JsonProperty("knowledgePage") KNOWLEDGE_PAGE("knowledgePage"),
    @JsonProperty("organization") ORGANIZATION("organization"),
    @JsonProperty("facility") FACILITY("facility"),
    @JsonProperty("task") TASK("task"),
    @JsonProperty("challenge") CHALLENGE("challenge"),
    @JsonProperty("socialGroup") SOCIAL_GROUP("socialGroup"),
    @JsonProperty("teamActivity") TEAM_ACTIVITY("teamActivity"),
    @JsonProperty("crossCountrySkiRun") CROSS_COUNTRY_SKI_RUN("crossCountrySkiRun"),
    @JsonProperty("mountainLift") MOUNTAIN_LIFT("mountainLift"),
    @JsonProperty("skiRun") SKI_RUN("skiRun"),
    @JsonProperty("sledgingTrack") SLEDGING_TRACK("sledgingTrack"),
    @JsonProperty("snowShoeingTrack") SNOW_SHOEING_TRACK("snowShoeingTrack"),
    @JsonProperty("winterHikingTrack") WINTER_HIKING_TRACK("winterHikingTrack"),
    @JsonProperty("product") PRODUCT("product"),
    @JsonProperty("image") IMAGE("image"),
    @JsonProperty("document") DOCUMENT("document"),
    @JsonProperty("other") OTHER("other");

    public final String mRawValue;

    OoiType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Exact match on the raw value; null when nothing matches.
     */
    public static OoiType from(String rawValue) {
        // Scans values() in declaration order and returns the first constant whose raw value
        // equals the argument. The match is case sensitive: "avalancheReport" gives
        // AVALANCHE_REPORT, but "AvalancheReport" or "avalanche_report" match nothing. A null
        // argument also matches nothing, because String.equals(null) is false.
        for (OoiType it : values()) {
            if (it.mRawValue.equals(rawValue)) {
                return it;
            }
        }
        // There is no fallback to OTHER, so callers must check for null themselves.
        return null;
    }
}
