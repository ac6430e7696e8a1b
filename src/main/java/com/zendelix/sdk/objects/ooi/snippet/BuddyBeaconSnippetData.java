/*
 * Carries a buddy beacon as a kind of OtherSnippetData, nesting the data three levels deep: the
 * snippet holds a BuddyBeacon, which holds a Message with the sender, a location and a text.
 * Jackson reads the JSON key buddyBeacon through Builder, then descends into BuddyBeacon.Builder
 * for message and into Message.Builder for buddy, point and text. Each build() passes its builder
 * to a private constructor. The top-level Builder extends OtherSnippetData.BaseBuilder, so
 * whatever the base snippet holds is set through the inherited builder and handed on by
 * super(builder).
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * The last beacon a buddy sent.
 */
@JsonDeserialize(builder = BuddyBeaconSnippetData.Builder.class)
public class BuddyBeaconSnippetData extends OtherSnippetData {

    private final BuddyBeaconSnippetData.BuddyBeacon mBuddyBeacon;

    /**
     * Java requires super(builder) to come first; the base constructor takes its part from the
     * same builder before this class adds its one field.
     */
    private BuddyBeaconSnippetData(Builder builder) {
        super(builder);
        mBuddyBeacon = builder.mBuddyBeacon;
    }

    public static Builder builder() {
        return new Builder();
    }

    public BuddyBeaconSnippetData.BuddyBeacon getBuddyBeacon() {
        return mBuddyBeacon;
    }

    /**
     * A received beacon.
     */
    @JsonDeserialize(builder = BuddyBeacon.Builder.class)
    public static class BuddyBeacon {

        /**
         * Can be null when the JSON beacon has no message key.
         */
        private final BuddyBeaconSnippetData.Message mMessage;

        private BuddyBeacon(Builder builder) {
            mMessage = builder.mMessage;
        }

        public static Builder builder() {
            return new Builder();
        }

        public BuddyBeaconSnippetData.Message getMessage() {
            return mMessage;
        }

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
         * Builder of {@link BuddyBeacon}.
         */
        public static final class Builder {

            private BuddyBeaconSnippetData.Message mMessage;

            public Builder() {
            }

            public Builder(BuddyBeacon source) {
                mMessage = source.mMessage;
            }

            @JsonProperty("message")
            public Builder message(BuddyBeaconSnippetData.Message message) {
                mMessage = message;
                return this;
            }

            public BuddyBeacon build() {
                return new BuddyBeacon(this);
            }
        }
    }

    /**
     * The message of a beacon: who sent it, where and when.
     */
    @JsonDeserialize(builder = Message.Builder.class)
    public static class Message {

        /**
         * Each of the three is optional; a message with no buddy, point or text still builds,
         * leaving that field null.
         */
        private final UserSnippet mBuddy;
        /**
         * The point is stored as the ApiLocation instance Jackson produced or the caller passed,
         * not copied.
         */
        private final ApiLocation mPoint;
        private final String mText;

        private Message(Builder builder) {
            mBuddy = builder.mBuddy;
            mPoint = builder.mPoint;
            mText = builder.mText;
        }

        public static Builder builder() {
            return new Builder();
        }

        public UserSnippet getBuddy() {
            return mBuddy;
        }

        public ApiLocation getPoint() {
            return mPoint;
        }

        public String getText() {
            return mText;
        }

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
         * Builder of {@link Message}.
         */
        public static final class Builder {

            private UserSnippet mBuddy;
            private ApiLocation mPoint;
            private String mText;

            public Builder() {
            }

            public Builder(Message source) {
                mBuddy = source.mBuddy;
                mPoint = source.mPoint;
                mText = source.mText;
            }

            @JsonProperty("buddy")
            public Builder buddy(UserSnippet buddy) {
                mBuddy = buddy;
                return this;
            }

            @JsonProperty("point")
            public Builder point(ApiLocation point) {
                mPoint = point;
                return this;
            }

            @JsonProperty("text")
            public Builder text(String text) {
                mText = text;
                return this;
            }

            public Message build() {
                return new Message(this);
            }
        }
    }

    /**
     * Overrides the base newBuilder() with the covariant Builder type, so callers get setters such
     * as buddyBeacon without a cast.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link BuddyBeaconSnippetData}.
     */
    public static final class Builder extends OtherSnippetData.BaseBuilder<Builder, BuddyBeaconSnippetData> {

        private BuddyBeaconSnippetData.BuddyBeacon mBuddyBeacon;

        /**
         * The no-arg constructor, which Jackson uses, presets the snippet type to BUDDY_BEACON
         * before any JSON setter runs.
         */
        public Builder() {
            type(Type.BUDDY_BEACON);
        }

        /**
         * super(source) copies the base part first; the beacon is then taken over as a reference,
         * and the type stays as the source has it.
         */
        public Builder(BuddyBeaconSnippetData source) {
            super(source);
            mBuddyBeacon = source.mBuddyBeacon;
        }

        @JsonProperty("buddyBeacon")
        public Builder buddyBeacon(BuddyBeaconSnippetData.BuddyBeacon buddyBeacon) {
            mBuddyBeacon = buddyBeacon;
            return this;
        }

        /**
         * Returns this typed as the concrete Builder, which the BaseBuilder<Builder,
         * BuddyBeaconSnippetData> parameters require.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public BuddyBeaconSnippetData build() {
            return new BuddyBeaconSnippetData(this);
        }
    }
}
