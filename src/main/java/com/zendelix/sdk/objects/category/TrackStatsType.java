package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A value the track recorder can show; from() answers UNKNOWN for names it does not know.
 */
public enum TrackStatsType {
    @JsonProperty("duration") DURATION("duration"),
    @JsonProperty("movingTime") MOVING_TIME("movingTime"),
    @JsonProperty("distance") DISTANCE("distance"),
    @JsonProperty("speed") SPEED("speed"),
    @JsonProperty("averageSpeed") AVERAGE_SPEED("averageSpeed"),
    @JsonProperty("maxSpeed") MAX_SPEED("maxSpeed"),
    @JsonProperty("ascent") ASCENT("ascent"),
    @JsonProperty("descent") DESCENT("descent"),
    @JsonProperty("altitude") ALTITUDE("altitude"),
    @JsonProperty("pace") PACE("pace"),
    @JsonProperty("unknown") UNKNOWN("unknown");

    public final String mRawValue;

    TrackStatsType(String rawValue) {
        mRawValue = rawValue;
    }

    /** Exact match on the raw value; UNKNOWN when nothing matches. */
    public static TrackStatsType from(String rawValue) {
        for (TrackStatsType it : values()) {
            if (it.mRawValue.equals(rawValue)) {
                return it;
            }
        }
        return UNKNOWN;
    }
}
