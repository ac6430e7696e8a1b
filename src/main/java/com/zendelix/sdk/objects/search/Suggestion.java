/*
 * Abstract base of all search suggestions, storing type, id, title, point and bounding box.
 * Jackson picks the concrete subclass from the type property listed in JsonSubTypes. Because that
 * property is existing and visible, the same value also reaches the builder's type setter, so each
 * object keeps the exact type it was read with. Each subclass supplies a BaseBuilder whose self
 * returns the concrete builder, and newBuilder returns such a builder seeded with the instance.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * A search suggestion; the subclass follows the type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // Registration keys on the type string, and both ooi and region map to OoiSuggestion. A
        // type value not listed here makes deserialization fail under Jackson's default settings.
        @JsonSubTypes.Type(value = SearchSuggestion.class, name = "search"),
        @JsonSubTypes.Type(value = OoiSuggestion.class, names = {"ooi", "region"}),
        @JsonSubTypes.Type(value = LocationSuggestion.class, name = "location"),
        @JsonSubTypes.Type(value = CoordinateSuggestion.class, name = "coordinate"),
        @JsonSubTypes.Type(value = EnterCoordinatesSuggestion.class, name = "enterCoordinates"),
        @JsonSubTypes.Type(value = UserSuggestion.class, name = "user")
})
public abstract class Suggestion {

    // The annotated strings must equal the subtype names above, because the same type value both
    // picks the class and fills mType.
    public enum Type {
        @JsonProperty("search") SEARCH("search"),
        @JsonProperty("ooi") OOI("ooi"),
        @JsonProperty("region") REGION("region"),
        @JsonProperty("location") LOCATION("location"),
        @JsonProperty("coordinate") COORDINATE("coordinate"),
        @JsonProperty("enterCoordinates") ENTER_COORDINATES("enterCoordinates"),
        @JsonProperty("user") USER("user");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Type mType;
    private final String mId;
    private final String mTitle;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    protected Suggestion(BaseBuilder<?, ?> builder) {
        mType = builder.mType;
        mId = builder.mId;
        mTitle = builder.mTitle;
        mPoint = builder.mPoint;
        mBbox = builder.mBbox;
    }

    public Type getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    @Override
    public boolean equals(Object o) {
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        return OoiUtils.fieldsHash(this);
    }

    public abstract BaseBuilder<?, ? extends Suggestion> newBuilder();

    /**
     * Builder base of {@link Suggestion} and its subclasses.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends Suggestion> {

        /**
         * Package-private so the Suggestion constructor can read them directly; subclasses in
         * other packages set them only through the fluent setters.
         */
        Type mType;
        String mId;
        String mTitle;
        ApiLocation mPoint;
        BoundingBox mBbox;

        protected BaseBuilder() {
        }

        protected BaseBuilder(Suggestion source) {
            mType = source.mType;
            mId = source.mId;
            mTitle = source.mTitle;
            mPoint = source.mPoint;
            mBbox = source.mBbox;
        }

        /**
         * Subclasses return this. The generic T lets each setter return the concrete builder, so
         * OoiSuggestion.builder().title(t).ooiType(o) chains without casts.
         */
        public abstract T self();

        public abstract V build();

        @JsonProperty("type")
        public T type(Type type) {
            mType = type;
            return self();
        }

        @JsonProperty("id")
        public T id(String id) {
            mId = id;
            return self();
        }

        @JsonProperty("title")
        public T title(String title) {
            mTitle = title;
            return self();
        }

        @JsonProperty("point")
        public T point(ApiLocation point) {
            mPoint = point;
            return self();
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            mBbox = bbox;
            return self();
        }

    }
}
