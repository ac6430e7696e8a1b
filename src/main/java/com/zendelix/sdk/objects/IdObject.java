package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Anything with an id. A plain reference (for example an image id) is built with {@link #builder()};
 * content objects implement this interface with their own builders.
 */
@JsonDeserialize(builder = IdObject.Builder.class)
public interface IdObject {

    @JsonProperty("id")
    String getId();

    static Builder builder() {
        return new Builder();
    }

    /**
     * Builder of a plain {@link IdObject}.
     */
    final class Builder {

        private String mId;

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        public IdObject build() {
            return new Plain(mId);
        }
    }

    /**
     * The plain reference: equal to another plain reference with the same id.
     */
    final class Plain implements IdObject {

        private final String mId;

        private Plain(String id) {
            mId = id;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Plain && java.util.Objects.equals(mId, ((Plain) o).mId);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hashCode(mId);
        }

        @Override
        public String toString() {
            return "IdObject{" + mId + "}";
        }
    }
}
