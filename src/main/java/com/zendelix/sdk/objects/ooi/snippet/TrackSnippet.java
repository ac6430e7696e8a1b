/*
 * Represents a track as an Ooi with its metrics and recording times, built through a self-typed
 * builder hierarchy so subclasses can reuse the same setters. TrackSnippetBaseBuilder holds the
 * shared fields and presets the type to TRACK. The final Builder closes the generics for
 * TrackSnippet itself and is the one Jackson uses. Times is a separate immutable value with its
 * own builder. Copy constructors carry every field across, so a snippet is changed by newBuilder,
 * a few setters and build.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Metrics;

/**
 * The snippet of a recorded or planned track.
 */
@JsonDeserialize(builder = TrackSnippet.Builder.class)
public class TrackSnippet extends Ooi {

    private final Metrics mMetrics;
    private final TrackSnippet.Times mTimes;

    /**
     * Protected and typed on the base builder so subclass constructors can pass their own builders
     * up; the fields are read straight from the builder's package-private members.
     */
    protected TrackSnippet(TrackSnippetBaseBuilder<?, ? extends TrackSnippet> builder) {
        super(builder);
        mMetrics = builder.mMetrics;
        mTimes = builder.mTimes;
    }

    /**
     * Returns the wildcard base type, yet chained calls such as
     * builder().metrics(m).times(t).build() still compile, because each setter returns self() and
     * build() yields a TrackSnippet or subtype.
     */
    public static TrackSnippetBaseBuilder<?, ? extends TrackSnippet> builder() {
        return new Builder();
    }

    public Metrics getMetrics() {
        return mMetrics;
    }

    public TrackSnippet.Times getTimes() {
        return mTimes;
    }

    /**
     * Start time (ISO 8601) and time zone id of a recording.
     */
    @JsonDeserialize(builder = Times.Builder.class)
    public static class Times {

        /**
         * Kept as the raw strings from JSON; nothing here parses or checks them, so malformed
         * values surface only where they are read.
         */
        private final String mStartTime;
        private final String mTimezone;

        private Times(Builder builder) {
            mStartTime = builder.mStartTime;
            mTimezone = builder.mTimezone;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getStartTime() {
            return mStartTime;
        }

        public String getTimezone() {
            return mTimezone;
        }

        @Override
        public boolean equals(Object o) {
            // Compares through OoiUtils over the fields and is paired with hashCode below; change
            // both together.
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
         * Builder of {@link Times}.
         */
        public static final class Builder {

            private String mStartTime;
            private String mTimezone;

            public Builder() {
            }

            public Builder(Times source) {
                mStartTime = source.mStartTime;
                mTimezone = source.mTimezone;
            }

            @JsonProperty("startTime")
            public Builder startTime(String startTime) {
                mStartTime = startTime;
                return this;
            }

            @JsonProperty("timezone")
            public Builder timezone(String timezone) {
                mTimezone = timezone;
                return this;
            }

            public Times build() {
                return new Times(this);
            }
        }
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    @Override
    public TrackSnippetBaseBuilder<?, ? extends TrackSnippet> newBuilder() {
        // Always builds a plain TrackSnippet, so a subclass needs its own override to keep its
        // type when copied.
        return new Builder(this);
    }

    /**
     * Builder base of {@link TrackSnippet}, extended by the builders of its subclasses.
     */
    public abstract static class TrackSnippetBaseBuilder<T extends TrackSnippetBaseBuilder<T, V>, V extends TrackSnippet> extends OoiBaseBuilder<T, V> {

        /**
         * Package-private so the TrackSnippet constructor reads them directly; the copy
         * constructor assigns references, so copies share these objects with the source.
         */
        Metrics mMetrics;
        TrackSnippet.Times mTimes;

        public TrackSnippetBaseBuilder() {
            // Presets TRACK; a subclass builder's constructor runs this first and may set another
            // type afterwards.
            type(OoiType.TRACK);
        }

        public TrackSnippetBaseBuilder(TrackSnippet source) {
            super(source);
            mMetrics = source.mMetrics;
            mTimes = source.mTimes;
        }

        @JsonProperty("metrics")
        public T metrics(Metrics metrics) {
            mMetrics = metrics;
            // Returns self() rather than this, so a chain started on a subclass builder keeps that
            // builder's type.
            return self();
        }

        @JsonProperty("times")
        public T times(TrackSnippet.Times times) {
            mTimes = times;
            return self();
        }

    }

    /**
     * Builder of {@link TrackSnippet}.
     */
    public static final class Builder extends TrackSnippetBaseBuilder<Builder, TrackSnippet> {

        public Builder() {
        }

        public Builder(TrackSnippet source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public TrackSnippet build() {
            return new TrackSnippet(this);
        }
    }
}
