/*
 * Carries an organization's id, title and a map from raw content type name to the permissions
 * granted there, read from JSON through the Builder named in the class annotation. The private
 * constructor takes its values only from a Builder. newBuilder() seeds a new Builder from an
 * existing instance, so fields can be changed on a copy while the original stays as built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

import java.util.List;
import java.util.Map;

/**
 * An organization the user can log on for, with its permissions per content type (raw type name).
 */
@JsonDeserialize(builder = LogonOrganization.Builder.class)
public class LogonOrganization {

    private final String mId;
    private final String mTitle;
    /**
     * Held as the very map instance handed to permissions(...), with no copy step. The built
     * object, any builder made from it by newBuilder() and whoever supplied the map therefore all
     * see later changes to that map.
     */
    private final Map<String,List<Permission>> mPermissions;

    private LogonOrganization(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
        mPermissions = builder.mPermissions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Map<String,List<Permission>> getPermissions() {
        return mPermissions;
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
     * Builder of {@link LogonOrganization}.
     */
    public static final class Builder {

        private String mId;
        private String mTitle;
        private Map<String,List<Permission>> mPermissions;

        public Builder() {
        }

        public Builder(LogonOrganization source) {
            mId = source.mId;
            mTitle = source.mTitle;
            mPermissions = source.mPermissions;
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(Map<String,List<Permission>> permissions) {
            mPermissions = permissions;
            return this;
        }

        public LogonOrganization build() {
            return new LogonOrganization(this);
        }
    }
}
