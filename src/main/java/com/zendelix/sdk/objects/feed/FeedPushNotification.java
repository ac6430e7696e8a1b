package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * A FeedPushNotification is a representation of a push notification.
 */
@JsonDeserialize(builder = FeedPushNotification.Builder.class)
public class FeedPushNotification implements Validatable {

    private final String mTitle;
    private final String mActionTime;
    private final String mDescription;
    private final IdObject mImage;
    private final String mPushAction;

    /**
     * @return a newly created {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the push action time.
     */
    public String getActionTime() {
        return mActionTime;
    }

    /**
     * @return the description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the image object.
     */
    public IdObject getImage() {
        return mImage;
    }

    /**
     * @return the push notification action.
     */
    public String getPushAction() {
        return mPushAction;
    }

    /**
     * @return the title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Return {@code true} if this object contains all mandatory fields.
     */
    @Override
    public boolean isValid() {
        // Only the title is mandatory. Action time, description, image and push action may all be
        // null in a valid notification.
        return mTitle != null;
    }

    /**
     * @return a newly created {@link Builder} instance with all fields copied over from
     *      this {@link FeedPushNotification} instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder class to create {@link FeedPushNotification} objects.
     */
    public static final class Builder {

        private String mTitle;
        private String mActionTime;
        private String mDescription;
        private IdObject mImage;
        private String mPushAction;

        /**
         * Create a new {@link Builder} instance.
         */
        public Builder() {
        }

        /**
         * Copies every field by reference. The IdObject image is shared between the source
         * notification and anything built from this builder.
         */
        public Builder(FeedPushNotification feedPushNotification) {
            mTitle = feedPushNotification.mTitle;
            mActionTime = feedPushNotification.mActionTime;
            mDescription = feedPushNotification.mDescription;
            mImage = feedPushNotification.mImage;
            mPushAction = feedPushNotification.mPushAction;
        }

        /**
         * @param actionTime the push action time.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("actionTime")
        public Builder actionTime(String actionTime) {
            mActionTime = actionTime;
            return this;
        }

        /**
         * @return a new {@link FeedPushNotification} instance.
         */
        public FeedPushNotification build() {
            // build() does not call isValid(), so a notification without a title is still created;
            // validity is left to isValid().
            return new FeedPushNotification(this);
        }

        /**
         * @param description the description.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("description")
        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        /**
         * @param image the image object.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("image")
        public Builder image(IdObject image) {
            mImage = image;
            return this;
        }

        /**
         * @param pushAction the push notification action.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("pushAction")
        public Builder pushAction(String pushAction) {
            mPushAction = pushAction;
            return this;
        }

        /**
         * @param title the title.
         * @return this {@link Builder} instance.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

    }

    /**
     * Plain field copy of the builder. Later setter calls on the builder do not affect this
     * instance, but the image object is still the same one the builder held.
     */
    private FeedPushNotification(Builder builder) {
        mTitle = builder.mTitle;
        mActionTime = builder.mActionTime;
        mDescription = builder.mDescription;
        mImage = builder.mImage;
        mPushAction = builder.mPushAction;
    }
}
