/*
 * Immutable name/value pair of a filter, plus a Type telling whether the name takes one value or
 * several. Instances are built through Builder, by hand or by Jackson from the name, value and
 * type keys. newBuilder() copies all three fields into a new Builder. Equality and hashing go
 * through OoiUtils.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * One parameter of a filter: name and value, and how several values combine.
 */
@JsonDeserialize(builder = Parameter.Builder.class)
public class Parameter {

    public enum Type {
        @JsonProperty("singleValue") SINGLE_VALUE("singleValue"),
        @JsonProperty("multiValue") MULTI_VALUE("multiValue");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final String mName;
    /**
     * One string even for a MULTI_VALUE parameter; nothing in this class splits or joins values.
     */
    private final String mValue;
    private final Type mType;

    private Parameter(Builder builder) {
        mName = builder.mName;
        mValue = builder.mValue;
        mType = builder.mType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public Type getType() {
        return mType;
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
     * Builder of {@link Parameter}.
     */
    public static final class Builder {

        private String mName;
        private String mValue;
        private Type mType;

        public Builder() {
        }

        public Builder(Parameter source) {
            mName = source.mName;
            mValue = source.mValue;
            mType = source.mType;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }

        public Parameter build() {
            return new Parameter(this);
        }
    }
}
