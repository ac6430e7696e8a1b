package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.EnumSet;

/**
 * A turn-by-turn instruction.
 */
@JsonDeserialize(builder = Sign.Builder.class)
public class Sign {

    /**
     * Enumeration for turn-by-turn instructions
     */
    public enum Code {

        @JsonProperty("left135")
        LEFT_135("left135"),
        @JsonProperty("left90")
        LEFT_90("left90"),
        @JsonProperty("left45")
        LEFT_45("left45"),
        @JsonProperty("right45")
        RIGHT_45("right45"),
        @JsonProperty("right90")
        RIGHT_90("right90"),
        @JsonProperty("right135")
        RIGHT_135("right135"),
        @JsonProperty("keepRight")
        KEEP_RIGHT("keepRight"),
        @JsonProperty("keepLeft")
        KEEP_LEFT("keepLeft"),
        @JsonProperty("follow")
        FOLLOW("follow"),
        @JsonProperty("followKeepRight")
        FOLLOW_KEEP_RIGHT("followKeepRight"),
        @JsonProperty("followKeepLeft")
        FOLLOW_KEEP_LEFT("followKeepLeft"),
        @JsonProperty("straightAhead")
        STRAIGHT_AHEAD("straightAhead"),
        @JsonProperty("streetCrossing")
        STREET_CROSSING("streetCrossing"),
        @JsonProperty("turnaround")
        TURNAROUND("turnaround"),
        @JsonProperty("start")
        START("start"),
        @JsonProperty("finish")
        FINISH("finish"),
        @JsonProperty("roundaboutEnter")
        ROUNDABOUT_ENTER("roundaboutEnter"),
        @JsonProperty("roundaboutExit")
        ROUNDABOUT_EXIT("roundaboutExit"),
        @JsonProperty("roundaboutIn")
        ROUNDABOUT_IN("roundaboutIn"),
        @JsonProperty("roundaboutRight45")
        ROUNDABOUT_RIGHT_45("roundaboutRight45"),
        @JsonProperty("roundaboutRight90")
        ROUNDABOUT_RIGHT_90("roundaboutRight90"),
        @JsonProperty("roundaboutRight135")
        ROUNDABOUT_RIGHT_135("roundaboutRight135"),
        @JsonProperty("roundaboutRight180")
        ROUNDABOUT_RIGHT_180("roundaboutRight180"),
        @JsonProperty("roundaboutRight225")
        ROUNDABOUT_RIGHT_225("roundaboutRight225"),
        @JsonProperty("roundaboutRight270")
        ROUNDABOUT_RIGHT_270("roundaboutRight270"),
        @JsonProperty("roundaboutRight315")
        ROUNDABOUT_RIGHT_315("roundaboutRight315"),
        @JsonProperty("roundaboutLeft45")
        ROUNDABOUT_LEFT_45("roundaboutLeft45"),
        @JsonProperty("roundaboutLeft90")
        ROUNDABOUT_LEFT_90("roundaboutLeft90"),
        @JsonProperty("roundaboutLeft135")
        ROUNDABOUT_LEFT_135("roundaboutLeft135"),
        @JsonProperty("roundaboutLeft180")
        ROUNDABOUT_LEFT_180("roundaboutLeft180"),
        @JsonProperty("roundaboutLeft225")
        ROUNDABOUT_LEFT_225("roundaboutLeft225"),
        @JsonProperty("roundaboutLeft270")
        ROUNDABOUT_LEFT_270("roundaboutLeft270"),
        @JsonProperty("roundaboutLeft315")
        ROUNDABOUT_LEFT_315("roundaboutLeft315"),
        @JsonProperty("bridge")
        BRIDGE("bridge"),
        @JsonProperty("ferry")
        FERRY("ferry"),
        @JsonProperty("tunnel")
        TUNNEL("tunnel"),
        @JsonProperty("viaFerrata")
        VIA_FERRATA("viaFerrata"),
        @JsonProperty("mountainPassAheadFirst")
        MOUNTAINPASS_AHEAD_FIRST("mountainPassAheadFirst"),
        @JsonProperty("mountainPassAhead")
        MOUNTAINPASS_AHEAD("mountainPassAhead"),
        @JsonProperty("mountainPass")
        MOUNTAINPASS("mountainPass"),
        @JsonProperty("waypointDirLeftComb")
        WAYPOINT_LEFT("waypointDirLeftComb"),
        @JsonProperty("waypointDirRightComb")
        WAYPOINT_RIGHT("waypointDirRightComb"),
        @JsonProperty("waypointDirUpComb")
        WAYPOINT_UP("waypointDirUpComb"),
        @JsonProperty("waypointDirFlagComb")
        WAYPOINT_FLAG("waypointDirFlagComb"),
        @JsonProperty("unknown")
        WAYPOINT_UNKOWN("unknown"),
        @JsonProperty("attention")
        ATTENTION("attention");

        /**
         * The raw string given at construction. It is exposed as a public final field and has no
         * getter.
         */
        public final String mRawValue;

        /**
         * All Mountainpass related enum instances for easy validation
         */
        public static EnumSet<Code> MOUNTAINPASS_CODES = EnumSet.of(
            Code.MOUNTAINPASS,
            Code.MOUNTAINPASS_AHEAD,
            Code.MOUNTAINPASS_AHEAD_FIRST);

        /**
         * Enum constants are constructed before the static MOUNTAINPASS_CODES initializer runs, so
         * the set can reference all three mountain pass constants.
         */
        Code(String mRawValue) {
            this.mRawValue = mRawValue;
        }

    }

    /**
     * Both codes and the text are optional. A Sign may carry any combination of them, including
     * none, and the alternate code is independent of the primary one.
     */
    private final Code mCode;
    private final Code mAlternateCode;
    private final String mText;

    /**
     * @return a newly created {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get the alternate instruction code
     *
     * @return for example {@link Code#TURNAROUND}
     */
    public Code getAlternateCode() { return mAlternateCode; }

    /**
     * Get the instruction code
     *
     * @return for example {@link Code#LEFT_90}
     */
    public Code getCode() { return mCode; }

    /**
     * Get the human-readable instruction text
     *
     * @return for example "in 100m take the first street on the right"
     */
    public String getText() {
        return mText;
    }

    /**
     * @return a newly created {@link Builder} instance with all fields copied over
     *          from this {@link Sign} instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder class to create {@link Sign} objects.
     */
    public static final class Builder {

        private Code mCode;
        private Code mAlternateCode;
        private String mText;

        public Builder() {
            // Everything can be null
        }

        /**
         * Every field is an enum or a String, both immutable. The copied builder therefore shares
         * no mutable state with the source Sign.
         */
        public Builder(Sign sign) {
            mCode = sign.mCode;
            mAlternateCode = sign.mAlternateCode;
            mText = sign.mText;
        }

        /**
         * Set the alternate instruction code
         *
         * @param alternateCode for example {@link Code#TURNAROUND}
         */
        @JsonProperty("alternateCode")
        public Builder alternateCode(Code alternateCode) {
            mAlternateCode = alternateCode;
            return this;
        }

        /**
         * @return a new {@link Sign} instance.
         */
        public Sign build() {
            // No validation happens here. A Sign with all three fields null is built as is.
            return new Sign(this);
        }

        /**
         * Set the instruction code
         *
         * @param code for example {@link Code#LEFT_90}
         */
        @JsonProperty("code")
        public Builder code(Code code) {
            mCode = code;
            return this;
        }

        /**
         * Set the human-readable instruction text
         *
         * @param text for example "in 100m take the first street on the right"
         */
        @JsonProperty("text")
        public Builder text(String text) {
            mText = text;
            return this;
        }

    }

    /**
     * After this copy the Sign cannot change. Further calls on the builder only affect Signs built
     * later.
     */
    private Sign(Builder builder) {
        mCode = builder.mCode;
        mAlternateCode = builder.mAlternateCode;
        mText = builder.mText;
    }
}
