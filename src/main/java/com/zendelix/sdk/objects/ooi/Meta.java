/*
 * Bundles the metadata of a content object: author, source, timestamps, workflow state,
 * permissions and external info. Source and Timestamp are nested value types, each with its own
 * Builder. Jackson builds a Meta by creating Meta.Builder and filling each annotated setter,
 * recursing into Source.Builder and Timestamp.Builder for the nested objects and into enum lookup
 * for workflow and permissions; build() then passes everything to the private constructor. List
 * fields go through CollectionUtils.safeCopy on the way into Meta and Source, and again when
 * newBuilder() seeds a builder, while the other fields are carried over as references.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Metadata of a content object: who made it, where it comes from, its workflow and timestamps.
 */
@JsonDeserialize(builder = Meta.Builder.class)
public class Meta {

    public enum WorkflowState {
        @JsonProperty("draft") DRAFT("draft"),
        @JsonProperty("published") PUBLISHED("published"),
        @JsonProperty("archived") ARCHIVED("archived"),
        @JsonProperty("deleted") DELETED("deleted");

        public final String mRawValue;

        WorkflowState(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Author mAuthor;
    private final Meta.Source mSource;
    private final Meta.Timestamp mTimestamp;
    /**
     * Null when the JSON has no workflow key, since the builder field starts unset.
     */
    private final WorkflowState mWorkflow;
    private final List<Permission> mPermissions;
    private final IdObject mExternalInfo;

    private Meta(Builder builder) {
        mAuthor = builder.mAuthor;
        mSource = builder.mSource;
        mTimestamp = builder.mTimestamp;
        mWorkflow = builder.mWorkflow;
        // The builder holds whatever list the caller passed to permissions(...), so the list
        // reaches the built object only through CollectionUtils.safeCopy.
        mPermissions = CollectionUtils.safeCopy(builder.mPermissions);
        mExternalInfo = builder.mExternalInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Author getAuthor() {
        return mAuthor;
    }

    public Meta.Source getSource() {
        return mSource;
    }

    public Meta.Timestamp getTimestamp() {
        return mTimestamp;
    }

    public WorkflowState getWorkflow() {
        return mWorkflow;
    }

    public List<Permission> getPermissions() {
        return mPermissions;
    }

    public IdObject getExternalInfo() {
        return mExternalInfo;
    }

    /**
     * When the object was created and last changed (ISO 8601).
     */
    @JsonDeserialize(builder = Timestamp.Builder.class)
    public static class Timestamp {

        /**
         * Kept as raw strings; nothing here parses them, so a malformed date is only noticed by
         * code that later parses it.
         */
        private final String mCreatedAt;
        private final String mLastModifiedAt;

        private Timestamp(Builder builder) {
            mCreatedAt = builder.mCreatedAt;
            mLastModifiedAt = builder.mLastModifiedAt;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getCreatedAt() {
            return mCreatedAt;
        }

        public String getLastModifiedAt() {
            return mLastModifiedAt;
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
         * Builder of {@link Timestamp}.
         */
        public static final class Builder {

            private String mCreatedAt;
            private String mLastModifiedAt;

            public Builder() {
            }

            public Builder(Timestamp source) {
                mCreatedAt = source.mCreatedAt;
                mLastModifiedAt = source.mLastModifiedAt;
            }

            /**
             * The JSON key is createdAt. Each occurrence triggers a call to this setter, so a
             * duplicated key leaves the last value.
             */
            @JsonProperty("createdAt")
            public Builder createdAt(String createdAt) {
                mCreatedAt = createdAt;
                return this;
            }

            @JsonProperty("lastModifiedAt")
            public Builder lastModifiedAt(String lastModifiedAt) {
                mLastModifiedAt = lastModifiedAt;
                return this;
            }

            public Timestamp build() {
                return new Timestamp(this);
            }
        }
    }

    /**
     * The source (data provider) of an object.
     */
    @JsonDeserialize(builder = Source.Builder.class)
    public static class Source {

        private final String mId;
        private final String mName;
        private final List<Label> mLabels;

        private Source(Builder builder) {
            mId = builder.mId;
            mName = builder.mName;
            mLabels = CollectionUtils.safeCopy(builder.mLabels);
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

        public List<Label> getLabels() {
            return mLabels;
        }

        /**
         * Answers through List.contains on the stored labels, which compares with equals. For enum
         * constants that is identity, so hasLabel(Label.PRO) is true exactly when PRO appears in
         * the list, once or more.
         */
        public boolean hasLabel(Label label) {
            return mLabels.contains(label);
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
         * Builder of {@link Source}.
         */
        public static final class Builder {

            private String mId;
            private String mName;
            private List<Label> mLabels;

            public Builder() {
            }

            public Builder(Source source) {
                mId = source.mId;
                mName = source.mName;
                // The copy builder runs the labels through safeCopy, the same step the Source
                // constructor applies, so a list coming in from either direction is treated alike.
                mLabels = CollectionUtils.safeCopy(source.mLabels);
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

            @JsonProperty("labels")
            public Builder labels(List<Label> labels) {
                mLabels = labels;
                return this;
            }

            public Source build() {
                return new Source(this);
            }
        }
    }

    /**
     * Meta's equals and hashCode both defer to OoiUtils, as the nested Source and Timestamp do.
     */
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
     * Builder of {@link Meta}.
     */
    public static final class Builder {

        private Author mAuthor;
        private Meta.Source mSource;
        private Meta.Timestamp mTimestamp;
        private WorkflowState mWorkflow;
        private List<Permission> mPermissions;
        private IdObject mExternalInfo;

        public Builder() {
        }

        public Builder(Meta source) {
            mAuthor = source.mAuthor;
            mSource = source.mSource;
            mTimestamp = source.mTimestamp;
            mWorkflow = source.mWorkflow;
            mPermissions = CollectionUtils.safeCopy(source.mPermissions);
            mExternalInfo = source.mExternalInfo;
        }

        @JsonProperty("author")
        public Builder author(Author author) {
            mAuthor = author;
            return this;
        }

        @JsonProperty("source")
        public Builder source(Meta.Source source) {
            mSource = source;
            return this;
        }

        @JsonProperty("timestamp")
        public Builder timestamp(Meta.Timestamp timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        /**
         * Jackson resolves the JSON string to a WorkflowState constant before this setter runs, so
         * the builder only ever sees a constant or null.
         */
        @JsonProperty("workflow")
        public Builder workflow(WorkflowState workflow) {
            mWorkflow = workflow;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(List<Permission> permissions) {
            mPermissions = permissions;
            return this;
        }

        @JsonProperty("externalInfo")
        public Builder externalInfo(IdObject externalInfo) {
            mExternalInfo = externalInfo;
            return this;
        }

        /**
         * No field is required: build() accepts a builder with nothing set and yields a Meta whose
         * fields are null, apart from what safeCopy returns for the permissions.
         */
        public Meta build() {
            return new Meta(this);
        }
    }
}
