/*
 * Models a full track: the TrackSnippet fields plus a path and a list of waypoints, each waypoint
 * an immutable value with its own builder. Jackson reads JSON through Track.Builder and
 * Waypoint.Builder, calling the setters named by @JsonProperty and then build(). Both builders can
 * also start from an existing object, so a copy can be edited and rebuilt. The no-arg Track
 * builder presets type TRACK, and apply passes the track to an OoiDetailedAction.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A full track: its path and its waypoints.
 */
@JsonDeserialize(builder = Track.Builder.class)
public class Track extends TrackSnippet implements OoiDetailed {

    private final TourPath mPath;
    private final List<Track.Waypoint> mWaypoints;

    /**
     * Runs the TrackSnippet constructor first, then stores the path reference as is and passes the
     * builder's waypoint list through CollectionUtils.safeCopy.
     */
    private Track(Builder builder) {
        super(builder);
        mPath = builder.mPath;
        mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
    }

    public static Builder builder() {
        return new Builder();
    }

    public TourPath getPath() {
        return mPath;
    }

    /**
     * Returns the stored list itself, so every call gives the same reference.
     */
    public List<Track.Waypoint> getWaypoints() {
        return mWaypoints;
    }

    /**
     * A waypoint set while recording.
     */
    @JsonDeserialize(builder = Waypoint.Builder.class)
    public static class Waypoint {

        /**
         * All fields are final and set only from a Builder, so a Waypoint does not change after
         * build(); any field left unset stays null.
         */
        private final String mId;
        private final ApiLocation mPoint;
        private final String mTitle;
        private final String mDescription;
        private final WaypointIcon mIcon;

        /**
         * Reads the builder's private fields directly, which a nested class may do; the point and
         * icon objects are shared with the builder, not duplicated.
         */
        private Waypoint(Builder builder) {
            mId = builder.mId;
            mPoint = builder.mPoint;
            mTitle = builder.mTitle;
            mDescription = builder.mDescription;
            mIcon = builder.mIcon;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getId() {
            return mId;
        }

        public ApiLocation getPoint() {
            return mPoint;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public WaypointIcon getIcon() {
            return mIcon;
        }

        /**
         * Delegates to OoiUtils.fieldsEqual while hashCode delegates to OoiUtils.fieldsHash; the
         * two must stay paired, or equal waypoints could land in different hash buckets.
         */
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
         * Builder of {@link Waypoint}.
         */
        public static final class Builder {

            private String mId;
            private ApiLocation mPoint;
            private String mTitle;
            private String mDescription;
            private WaypointIcon mIcon;

            /**
             * Jackson and builder() create the waypoint builder through this constructor; every
             * field starts null.
             */
            public Builder() {
            }

            /**
             * Takes the source's field references as they are, so the new builder and the source
             * share the same point and icon objects.
             */
            public Builder(Waypoint source) {
                mId = source.mId;
                mPoint = source.mPoint;
                mTitle = source.mTitle;
                mDescription = source.mDescription;
                mIcon = source.mIcon;
            }

            /**
             * The annotation names the JSON key Jackson maps to this setter; each setter returns
             * this for chaining, and a later call overwrites an earlier value.
             */
            @JsonProperty("id")
            public Builder id(String id) {
                mId = id;
                return this;
            }

            @JsonProperty("point")
            public Builder point(ApiLocation point) {
                mPoint = point;
                return this;
            }

            @JsonProperty("title")
            public Builder title(String title) {
                mTitle = title;
                return this;
            }

            @JsonProperty("description")
            public Builder description(String description) {
                mDescription = description;
                return this;
            }

            @JsonProperty("icon")
            public Builder icon(WaypointIcon icon) {
                mIcon = icon;
                return this;
            }

            /**
             * Does no validation: a builder with only an id set yields a waypoint whose point,
             * title, description and icon are all null.
             */
            public Waypoint build() {
                return new Waypoint(this);
            }
        }
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Track}.
     */
    public static final class Builder extends TrackSnippet.TrackSnippetBaseBuilder<Builder, Track> implements OoiDetailedBuilder<Builder, Track> {

        private TourPath mPath;
        private List<Track.Waypoint> mWaypoints;

        /**
         * Used by builder() and by Jackson, so every new track builder starts with type TRACK
         * before other values are set.
         */
        public Builder() {
            type(OoiType.TRACK);
        }

        /**
         * Lets TrackSnippetBaseBuilder take the snippet fields, then reuses the path reference and
         * passes the waypoints through safeCopy, as the Track constructor does.
         */
        public Builder(Track source) {
            super(source);
            mPath = source.mPath;
            mWaypoints = CollectionUtils.safeCopy(source.mWaypoints);
        }

        @JsonProperty("path")
        public Builder path(TourPath path) {
            mPath = path;
            return this;
        }

        /**
         * Stores the given list reference as is, null included; the Track constructor later passes
         * it through safeCopy.
         */
        @JsonProperty("waypoints")
        public Builder waypoints(List<Track.Waypoint> waypoints) {
            mWaypoints = waypoints;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * A new Track per call, built from the builder's current path and waypoints.
         */
        @Override
        public Track build() {
            return new Track(this);
        }
    }
}
