/*
 * Enumerates the icon names a waypoint may carry. Jackson maps each JSON string to a constant
 * through its @JsonProperty name, and mRawValue gives the same string back, for example water for
 * WATER.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The icon of a waypoint recorded with a track.
 */
public enum WaypointIcon {
    @JsonProperty("default") DEFAULT("default"),
    @JsonProperty("viewpoint") VIEWPOINT("viewpoint"),
    @JsonProperty("rest") REST("rest"),
    @JsonProperty("water") WATER("water"),
    @JsonProperty("food") FOOD("food"),
    @JsonProperty("parking") PARKING("parking"),
    @JsonProperty("danger") DANGER("danger"),
    @JsonProperty("photo") PHOTO("photo"),
    @JsonProperty("info") INFO("info");

    public final String mRawValue;

    WaypointIcon(String rawValue) {
        mRawValue = rawValue;
    }
}
