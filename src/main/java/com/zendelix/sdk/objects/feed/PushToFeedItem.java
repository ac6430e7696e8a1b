/*
 * Feed entry subclass chosen when itemType is "pushToFeed"; it adds one FeedPushNotification to
 * the shared FeedItem fields. Its Builder inherits the shared setters from FeedItem.BaseBuilder.
 * The constructor hands the builder to FeedItem first, then stores the notification.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A push notification shown in the feed.
 */
@JsonDeserialize(builder = PushToFeedItem.Builder.class)
public class PushToFeedItem extends FeedItem {

    private final FeedPushNotification mFeedPushNotification;

    private PushToFeedItem(Builder builder) {
        super(builder);
        mFeedPushNotification = builder.mFeedPushNotification;
    }

    public static Builder builder() {
        return new Builder();
    }

    public FeedPushNotification getFeedPushNotification() {
        return mFeedPushNotification;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link PushToFeedItem}.
     */
    public static final class Builder extends FeedItem.BaseBuilder<Builder, PushToFeedItem> {

        private FeedPushNotification mFeedPushNotification;

        public Builder() {
        }

        public Builder(PushToFeedItem source) {
            // Shared fields are copied by BaseBuilder and only the notification is copied here, so
            // a new field added to this class must be copied in this constructor too.
            super(source);
            mFeedPushNotification = source.mFeedPushNotification;
        }

        @JsonProperty("feedPushNotification")
        public Builder feedPushNotification(FeedPushNotification feedPushNotification) {
            mFeedPushNotification = feedPushNotification;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public PushToFeedItem build() {
            return new PushToFeedItem(this);
        }
    }
}
