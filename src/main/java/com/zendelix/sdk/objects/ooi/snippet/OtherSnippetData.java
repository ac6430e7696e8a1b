/*
 * Holds the payload of an OtherSnippet, and Jackson chooses the subclass from the JSON "type"
 * string. "location", "buddyBeacon" and "waypoint" go to their own classes; any other value, such
 * as "crossing" or "segmentPoint", falls back to Plain. The type property is kept visible, so the
 * same string also reaches BaseBuilder.type and is stored as the Type enum. Each subclass builder
 * extends BaseBuilder, whose self-typed generics let type() return the concrete builder for
 * chaining.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * The data of an {@link OtherSnippet}; the subclass follows the type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = OtherSnippetData.Plain.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = LocationSnippetData.class, name = "location"),
        @JsonSubTypes.Type(value = BuddyBeaconSnippetData.class, name = "buddyBeacon"),
        @JsonSubTypes.Type(value = WaypointSnippetData.class, name = "waypoint")
})
public abstract class OtherSnippetData {

    // Wire names for the kind of payload, with mRawValue repeating each @JsonProperty name. Three
    // of these names also serve as subtype names in the annotation above, so renaming one means
    // changing both places.
    public enum Type {
        @JsonProperty("crossing") CROSSING("crossing"),
        @JsonProperty("buddyBeacon") BUDDY_BEACON("buddyBeacon"),
        @JsonProperty("location") LOCATION("location"),
        @JsonProperty("segmentPoint") SEGMENT_POINT("segmentPoint"),
        @JsonProperty("waypoint") WAYPOINT("waypoint");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    // Set only from the builder. It is null when neither the JSON nor the caller supplied a type,
    // for example in a Plain built with Plain.builder().build().
    private final Type mType;

    protected OtherSnippetData(BaseBuilder<?, ?> builder) {
        mType = builder.mType;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Data of the types that carry nothing but their type (crossings, segment points).
     */
    @JsonDeserialize(builder = Plain.Builder.class)
    public static class Plain extends OtherSnippetData {

        private Plain(Builder builder) {
            super(builder);
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * Builder of {@link Plain}.
         */
        public static final class Builder extends OtherSnippetData.BaseBuilder<Builder, Plain> {

            /**
             * Sets no type, unlike WaypointSnippetData.Builder, so code building a Plain must call
             * type itself.
             */
            public Builder() {
            }

            public Builder(Plain source) {
                super(source);
            }

            @Override
            public Builder self() {
                return this;
            }

            @Override
            public Plain build() {
                return new Plain(this);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Declared once here and inherited by Plain and WaypointSnippetData, which do not override
        // it. It is paired with hashCode below, so change both together.
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        return OoiUtils.fieldsHash(this);
    }

    public abstract BaseBuilder<?, ? extends OtherSnippetData> newBuilder();

    /**
     * Builder base of {@link OtherSnippetData} and its subclasses.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends OtherSnippetData> {

        /**
         * Package-private so the OtherSnippetData constructor can read it directly.
         */
        Type mType;

        protected BaseBuilder() {
        }

        protected BaseBuilder(OtherSnippetData source) {
            mType = source.mType;
        }

        public abstract T self();

        public abstract V build();

        /**
         * During deserialization Jackson calls this with the visible "type" property after the
         * builder's constructor has run, so the JSON value replaces any preset type.
         */
        @JsonProperty("type")
        public T type(Type type) {
            mType = type;
            return self();
        }

    }
}
