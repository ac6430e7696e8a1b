/*
 * Holds an immutable id, name and title entry that Jackson reads from JSON through the builder's
 * three annotated setters. Instances come only from Builder.build, which hands the builder to the
 * private constructor. newBuilder reverses this by seeding a builder with an instance's values, so
 * entry.newBuilder().title(x).build() yields a changed copy while the original stays as it was.
 * Equality and hash code are both delegated to OoiUtils, so the two stay consistent through that
 * one helper.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * An entry of the platform data lists (way types, pole types, stats types, ...).
 */
@JsonDeserialize(builder = PlatformDataObject.Builder.class)
public class PlatformDataObject {

    private final String mId;
    private final String mName;
    private final String mTitle;

    /**
     * Copies the builder's values, so later calls on the builder do not change this object.
     */
    private PlatformDataObject(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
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
     * Builder of {@link PlatformDataObject}.
     */
    public static final class Builder {

        private String mId;
        private String mName;
        private String mTitle;

        public Builder() {
        }

        public Builder(PlatformDataObject source) {
            mId = source.mId;
            mName = source.mName;
            mTitle = source.mTitle;
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public PlatformDataObject build() {
            return new PlatformDataObject(this);
        }
    }
}
