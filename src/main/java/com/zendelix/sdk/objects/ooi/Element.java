/*
 * Describes one stretch of a way type profile: its start and end as fractions of route length, a
 * title and an untyped value, all read from JSON through the Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * One stretch of a way type profile, from and to as fractions of the route length.
 */
@JsonDeserialize(builder = Element.Builder.class)
public class Element {

    /**
     * from and to are primitive doubles, so a missing key reads as 0.0. For example, from 0.25 and
     * to 0.5 cover the second quarter of the route. Nothing checks that from is below to or that
     * both lie in 0..1.
     */
    private final double mFrom;
    private final double mTo;
    private final String mTitle;
    /**
     * Declared as Object, so Jackson picks the runtime type from the JSON. A string gives String,
     * an integer gives Integer or Long, a decimal gives Double, an object gives LinkedHashMap and
     * an array gives ArrayList. Callers test the type before casting.
     */
    private final Object mValue;

    private Element(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        mTitle = builder.mTitle;
        mValue = builder.mValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getFrom() {
        return mFrom;
    }

    public double getTo() {
        return mTo;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The method is named value() rather than getValue(), so Jackson would not see it as a getter;
     * the annotation keeps the JSON key "value" when this object is written.
     */
    @JsonProperty("value")
    public Object value() {
        return mValue;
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
     * Builder of {@link Element}.
     */
    public static final class Builder {

        private double mFrom;
        private double mTo;
        private String mTitle;
        private Object mValue;

        public Builder() {
        }

        public Builder(Element source) {
            mFrom = source.mFrom;
            mTo = source.mTo;
            mTitle = source.mTitle;
            mValue = source.mValue;
        }

        @JsonProperty("from")
        public Builder from(double from) {
            mFrom = from;
            return this;
        }

        @JsonProperty("to")
        public Builder to(double to) {
            mTo = to;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("value")
        public Builder value(Object value) {
            mValue = value;
            return this;
        }

        public Element build() {
            return new Element(this);
        }
    }
}
