/*
 * Holds a single Track.Waypoint as the payload of an OtherSnippet. OtherSnippetData routes JSON
 * whose "type" is "waypoint" here, and Jackson fills the waypoint from the "waypoint" property
 * through the Builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.verbose.Track;

/**
 * A waypoint of the recorded track.
 */
@JsonDeserialize(builder = WaypointSnippetData.Builder.class)
public class WaypointSnippetData extends OtherSnippetData {

    /**
     * Null when the builder received no waypoint.
     */
    private final Track.Waypoint mWaypoint;

    private WaypointSnippetData(Builder builder) {
        super(builder);
        mWaypoint = builder.mWaypoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Track.Waypoint getWaypoint() {
        return mWaypoint;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link WaypointSnippetData}.
     */
    public static final class Builder extends OtherSnippetData.BaseBuilder<Builder, WaypointSnippetData> {

        private Track.Waypoint mWaypoint;

        public Builder() {
            // Presets WAYPOINT so data built in code matches its subtype. When reading JSON, the
            // visible "type" property is set again afterwards through BaseBuilder.type.
            type(Type.WAYPOINT);
        }

        public Builder(WaypointSnippetData source) {
            super(source);
            // Copies the reference, so the new builder shares the waypoint instance with the
            // source.
            mWaypoint = source.mWaypoint;
        }

        @JsonProperty("waypoint")
        public Builder waypoint(Track.Waypoint waypoint) {
            mWaypoint = waypoint;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public WaypointSnippetData build() {
            return new WaypointSnippetData(this);
        }
    }
}
