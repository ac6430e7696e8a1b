/*
 * Abstract base of feed entries: Jackson reads the itemType key, picks SnippetFeedItem,
 * CommentFeedItem or PushToFeedItem, and builds it through that subclass's Builder. Every subclass
 * builder extends BaseBuilder, whose setters fill the four shared fields. The protected
 * constructor copies those fields out, and each subclass constructor adds its own fields after
 * calling super. The nested Header and Icon are separate immutable values with their own builders,
 * deserialized wherever the header and icon keys appear. equals and hashCode are defined once here
 * for all subclasses.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.RelatedOoi;

/**
 * An entry of the community feed; the subclass follows the item type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "itemType")
@JsonSubTypes({
        // The name in each entry is the itemType value in the JSON; an itemType not listed here
        // maps to no subclass, and renaming one changes which JSON is accepted.
        @JsonSubTypes.Type(value = SnippetFeedItem.class, name = "snippet"),
        @JsonSubTypes.Type(value = CommentFeedItem.class, name = "comment"),
        @JsonSubTypes.Type(value = PushToFeedItem.class, name = "pushToFeed")
})
public abstract class FeedItem {

    // The @JsonProperty on each constant sets the JSON string Jackson reads and writes; mRawValue
    // holds the same string for code that needs it directly, so keep the two equal when adding a
    // constant.
    public enum DisplayType {
        @JsonProperty("default") DEFAULT("default"),
        @JsonProperty("notification") NOTIFICATION("notification"),
        @JsonProperty("promoted") PROMOTED("promoted");

        public final String mRawValue;

        DisplayType(String rawValue) {
            mRawValue = rawValue;
        }
    }

    // How a snippet entry is laid out; only SnippetFeedItem carries this value, but it is declared
    // here beside DisplayType.
    public enum SnippetAppearance {
        @JsonProperty("flat") FLAT("flat"),
        @JsonProperty("flatText") FLAT_TEXT("flatText"),
        @JsonProperty("listImage") LIST_IMAGE("listImage"),
        @JsonProperty("listItem") LIST_ITEM("listItem"),
        @JsonProperty("text") TEXT("text");

        public final String mRawValue;

        SnippetAppearance(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final DisplayType mDisplayType;
    private final String mDisplayTag;
    private final FeedItem.Header mHeader;
    private final RelatedOoi mContent;

    // Reads the builder's fields directly; subclass constructors call this through super(builder)
    // before setting their own fields.
    protected FeedItem(BaseBuilder<?, ?> builder) {
        mDisplayType = builder.mDisplayType;
        mDisplayTag = builder.mDisplayTag;
        mHeader = builder.mHeader;
        mContent = builder.mContent;
    }

    public DisplayType getDisplayType() {
        return mDisplayType;
    }

    public String getDisplayTag() {
        return mDisplayTag;
    }

    public FeedItem.Header getHeader() {
        return mHeader;
    }

    public RelatedOoi getContent() {
        return mContent;
    }

    /**
     * Who did what: the organization or actor, the action and its time.
     */
    @JsonDeserialize(builder = Header.Builder.class)
    public static class Header {

        private final RelatedOoi mChronicleOrganization;
        private final Author mChronicleActor;
        private final String mActionTitle;
        /**
         * A nested value object that carries only a name.
         */
        private final FeedItem.Header.Icon mIcon;
        private final String mActionTime;

        private Header(Builder builder) {
            mChronicleOrganization = builder.mChronicleOrganization;
            mChronicleActor = builder.mChronicleActor;
            mActionTitle = builder.mActionTitle;
            mIcon = builder.mIcon;
            mActionTime = builder.mActionTime;
        }

        public static Builder builder() {
            return new Builder();
        }

        public RelatedOoi getChronicleOrganization() {
            return mChronicleOrganization;
        }

        public Author getChronicleActor() {
            return mChronicleActor;
        }

        public String getActionTitle() {
            return mActionTitle;
        }

        public FeedItem.Header.Icon getIcon() {
            return mIcon;
        }

        /**
         * Returned as the raw string from the JSON; no time parsing happens in this class.
         */
        public String getActionTime() {
            return mActionTime;
        }

        /**
         * An icon font icon by name.
         */
        @JsonDeserialize(builder = Icon.Builder.class)
        public static class Icon {

            private final String mName;

            private Icon(Builder builder) {
                mName = builder.mName;
            }

            public static Builder builder() {
                return new Builder();
            }

            public String getName() {
                return mName;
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
             * Builder of {@link Icon}.
             */
            public static final class Builder {

                private String mName;

                public Builder() {
                }

                public Builder(Icon source) {
                    mName = source.mName;
                }

                @JsonProperty("name")
                public Builder name(String name) {
                    mName = name;
                    return this;
                }

                public Icon build() {
                    return new Icon(this);
                }
            }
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
         * Builder of {@link Header}.
         */
        public static final class Builder {

            private RelatedOoi mChronicleOrganization;
            private Author mChronicleActor;
            private String mActionTitle;
            private FeedItem.Header.Icon mIcon;
            private String mActionTime;

            public Builder() {
            }

            /**
             * Copies the references of all five fields, so a rebuilt Header shares the same Icon,
             * actor and organization instances with its source.
             */
            public Builder(Header source) {
                mChronicleOrganization = source.mChronicleOrganization;
                mChronicleActor = source.mChronicleActor;
                mActionTitle = source.mActionTitle;
                mIcon = source.mIcon;
                mActionTime = source.mActionTime;
            }

            @JsonProperty("chronicleOrganization")
            public Builder chronicleOrganization(RelatedOoi chronicleOrganization) {
                mChronicleOrganization = chronicleOrganization;
                return this;
            }

            @JsonProperty("chronicleActor")
            public Builder chronicleActor(Author chronicleActor) {
                mChronicleActor = chronicleActor;
                return this;
            }

            @JsonProperty("actionTitle")
            public Builder actionTitle(String actionTitle) {
                mActionTitle = actionTitle;
                return this;
            }

            @JsonProperty("icon")
            public Builder icon(FeedItem.Header.Icon icon) {
                mIcon = icon;
                return this;
            }

            @JsonProperty("actionTime")
            public Builder actionTime(String actionTime) {
                mActionTime = actionTime;
                return this;
            }

            public Header build() {
                return new Header(this);
            }
        }
    }

    // Subclasses do not override equals or hashCode, so these two are the ones every feed item
    // uses; keep them on the same OoiUtils helper pair.
    @Override
    public boolean equals(Object o) {
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        return OoiUtils.fieldsHash(this);
    }

    // Each subclass returns its own Builder type here as a covariant return, so callers holding
    // the concrete class get setters for its own fields without casting.
    public abstract BaseBuilder<?, ? extends FeedItem> newBuilder();

    /**
     * Builder base of {@link FeedItem} and its subclasses.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends FeedItem> {

        DisplayType mDisplayType;
        String mDisplayTag;
        FeedItem.Header mHeader;
        RelatedOoi mContent;

        protected BaseBuilder() {
        }

        /**
         * Copies only the four shared fields; each subclass builder copies its own after calling
         * super(source).
         */
        protected BaseBuilder(FeedItem source) {
            mDisplayType = source.mDisplayType;
            mDisplayTag = source.mDisplayTag;
            mHeader = source.mHeader;
            mContent = source.mContent;
        }

        /**
         * T is the concrete builder type, and each subclass implements this as return this. Every
         * shared setter below returns self(), so a chain such as builder().header(h).promotedBy(o)
         * keeps the subclass type.
         */
        public abstract T self();

        /**
         * Each subclass builds its own type by calling its constructor with this builder, which in
         * turn reaches the protected FeedItem constructor.
         */
        public abstract V build();

        @JsonProperty("displayType")
        public T displayType(DisplayType displayType) {
            mDisplayType = displayType;
            return self();
        }

        @JsonProperty("displayTag")
        public T displayTag(String displayTag) {
            mDisplayTag = displayTag;
            return self();
        }

        @JsonProperty("header")
        public T header(FeedItem.Header header) {
            mHeader = header;
            return self();
        }

        @JsonProperty("content")
        public T content(RelatedOoi content) {
            mContent = content;
            return self();
        }

    }
}
